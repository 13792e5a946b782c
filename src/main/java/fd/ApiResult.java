package fd;

import org.json.JSONObject;

/**
 * Outcome of a server request: the error code (0 = success, else as Api.getErrorMessage) and the
 * JSON answer.
 */
public class ApiResult {
    private final int code;
    private final JSONObject json;

    public ApiResult(int code) {
        this(code, null);
    }

    public ApiResult(int code, JSONObject json) {
        this.code = code;
        this.json = json;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public JSONObject getJson() {
        return json;
    }
}
