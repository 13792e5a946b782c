package bd;

/**
 * One row of a list adapter: view type, a number (line mode of a comment, category id of a tab,
 * position of a related article) and the row's data object.
 */
public class CommentItem {

    public final int type;
    public int line;
    public final Object data;

    public CommentItem(int type) {
        this(type, 0, null);
    }

    public CommentItem(int type, int line) {
        this(type, line, null);
    }

    public CommentItem(int type, Object data) {
        this(type, 0, data);
    }

    public CommentItem(int type, int line, Object data) {
        this.type = type;
        this.line = line;
        this.data = data;
    }

    /**
     * Same type, number and data.
     */
    public boolean sameAs(CommentItem other) {
        return other != null && type == other.type && line == other.line
                && (data == null ? other.data == null : data.equals(other.data));
    }
}
