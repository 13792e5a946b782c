package bd;

import cz.dornetix.login.LoginManager;

import org.json.JSONObject;

/**
 * One comment of a discussion. level (0-2) and the lineLevel flags are set when the list is
 * built; votes is the sum of the votes, userVote the signed-in user's own vote (0 or 1).
 */
public class Comment {
    public int id;
    public int parentId;
    public int level;
    public boolean lineLevel0;
    public boolean lineLevel1;
    public String text;
    public String author;
    public String userId;
    public long date;
    public int votes;
    public int userVote;

    /**
     * Keys: id, parent, text, author, userid, time (seconds), votes.
     */
    public static Comment fromJson(JSONObject json) throws Exception {
        final Comment comment = new Comment();
        comment.id = json.getInt("id");
        comment.parentId = json.optInt("parent");
        comment.text = json.optString("text");
        comment.author = json.optString("author");
        comment.userId = json.optString("userid");
        comment.date = json.optLong("time") * 1000L;
        comment.votes = json.optInt("votes");
        return comment;
    }

    /**
     * Only the signed-in user's own comments can be edited.
     */
    public boolean isEditable() {
        final String user = LoginManager.getUserId();
        return user != null && !user.isEmpty() && user.equals(userId);
    }

    public void updateVote(int diff, int userVote) {
        votes += diff;
        this.userVote = userVote;
    }
}
