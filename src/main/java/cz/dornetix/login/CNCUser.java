/*
 * Holds the signed-in user's profile and moves it between three forms: the user info JSON, a
 * compact string for storage, and an Android Parcel. For the string form, a DataOutputStream
 * writes the version byte 0, subject and email with writeUTF, then four optional strings through
 * LoginUtils, all gzipped, Base64 encoded and passed through LoginUtils.encrypt with the
 * CipherKeys key. fromSerialized undoes those steps in reverse order. displayName is derived from
 * the given and family names and rebuilt by every constructor and by updateFromJson, while subject
 * and email never change after construction.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class CNCUser implements Parcelable {
    private final String subject;
    private final String email;
    private String givenName;
    private String familyName;
    private String displayName;
    private String token;
    private String pictureUrl;
    private int version = -1;

    public CNCUser(String subject, String email, String givenName, String familyName, String token, String pictureUrl) {
        this.subject = subject;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.token = token;
        this.pictureUrl = pictureUrl;
        buildDisplayName();
    }

    /**
     * Returns null for null input, for any exception while decrypting, decoding, unzipping or
     * reading, and when subject or email comes back empty. The read order must match the write
     * order in toSerialized field for field.
     */
    public static CNCUser fromSerialized(String serialized) {
        CNCUser user = null;
        if (serialized != null) {
            try {
                String key = CipherKeys.getKey();
                String enc = LoginUtils.decrypt(serialized, key);
                byte[] bytes = Base64.decode(enc, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(new GZIPInputStream(bais));
                // The leading byte is read only to keep the stream aligned with what toSerialized
                // writes; its value is not checked.
                in.readUnsignedByte(); // version
                String subject = in.readUTF();
                String email = in.readUTF();
                String givenName = LoginUtils.readOptionalString(in);
                String familyName = LoginUtils.readOptionalString(in);
                String token = LoginUtils.readOptionalString(in);
                String pictureUrl = LoginUtils.readOptionalString(in);
                if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(email)) {
                    user = new CNCUser(subject, email, givenName, familyName, token, pictureUrl);
                }
                in.close();
            } catch (Exception e) {
                // nop
            }
        }
        return user;
    }

    /**
     * build user from json with "sub", "email" and optional "given_name", "family_name" and "picture"
     * @param json json
     * @return user (or null)
     */
    public static CNCUser fromJson(JSONObject json) {
        try {
            // getString throws when sub or email is missing, and the catch below turns that into
            // null. The token is always null here because the JSON does not carry it.
            String subject = json.getString("sub");
            String email = json.getString("email");
            String givenName = LoginUtils.optString(json, "given_name");
            String familyName = LoginUtils.optString(json, "family_name");
            String pictureUrl = LoginUtils.optString(json, "picture");
            return new CNCUser(subject, email, givenName, familyName, null, pictureUrl);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Given "Jan" and "Novak" this gives "Jan Novak". Given only "Jan" it builds "Jan " and the
     * trim leaves "Jan". With both empty, displayName becomes null rather than an empty string.
     */
    private void buildDisplayName() {
        String displayName = "";
        if (!TextUtils.isEmpty(givenName)) {
            displayName += givenName;
            displayName += ' ';
        }
        if (!TextUtils.isEmpty(familyName)) {
            displayName += familyName;
        }

        this.displayName = TextUtils.isEmpty(displayName) ? null : displayName.trim();
    }

    /**
     * Returns null on any failure. writeUTF throws on a null subject or email and on strings
     * longer than 65535 encoded bytes, so such users cannot be stored.
     */
    public String toSerialized() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(new GZIPOutputStream(baos));
            w.writeByte(0);
            w.writeUTF(subject);
            w.writeUTF(email);
            LoginUtils.writeOptionalString(givenName, w);
            LoginUtils.writeOptionalString(familyName, w);
            LoginUtils.writeOptionalString(token, w);
            LoginUtils.writeOptionalString(pictureUrl, w);
            w.flush();
            // close must come before toByteArray because GZIPOutputStream writes its trailer on
            // close; without it the bytes would end early and fromSerialized would fail to read
            // them.
            w.close();
            String serialized = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            String key = CipherKeys.getKey();
            return LoginUtils.encrypt(serialized, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps subject and email, replaces the three optional fields from the JSON, clears the token
     * and rebuilds displayName to match the new names.
     */
    public void updateFromJson(JSONObject json) {
        try {
            givenName = LoginUtils.optString(json, "given_name");
            familyName = LoginUtils.optString(json, "family_name");
            pictureUrl = LoginUtils.optString(json, "picture");
            token = null;
            buildDisplayName();
        } catch (Exception e) {
            // nop
        }
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSubject() {
        return subject;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    // ~~~ Parcelable implementation

    public static final Creator<CNCUser> CREATOR = new Creator<CNCUser>() {
        public CNCUser createFromParcel(Parcel source) {
            return new CNCUser(source);
        }

        public CNCUser[] newArray(int size) {
            return new CNCUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in the Parcel constructor; displayName is not
        // written because it is rebuilt on read.
        out.writeString(subject);
        out.writeString(email);
        out.writeString(givenName);
        out.writeString(familyName);
        out.writeString(token);
        out.writeString(pictureUrl);
    }


    /**
     * Reads the fields in the same order writeToParcel writes them, then derives displayName
     * again.
     */
    public CNCUser(Parcel in) {
        subject = in.readString();
        email = in.readString();
        givenName = in.readString();
        familyName = in.readString();
        token = in.readString();
        pictureUrl = in.readString();
        buildDisplayName();
    }

}
