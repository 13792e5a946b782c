package bd;

import java.util.ArrayList;

/**
 * One article discussion: its id and the comments as Api.loadDiscussion orders them (replies
 * right after their parent).
 */
public class Discussion {
    private final int id;
    private final ArrayList<Comment> comments = new ArrayList<>();

    public Discussion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }
}
