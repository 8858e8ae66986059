/*
 * Exposes a positioned comment's x, y and position index as ints by narrowing the inherited long
 * properties, and maps creator and edited status onto the base Comment's actor and modified
 * values.
 */
package app.model;

public class CommentPosition extends Comment {

    public CommentPosition() {

    }

    public int getX() {
        return (int) super.getLong("x");
    }

    public int getY() {
        return (int) super.getLong("y");
    }

    public int getPositionCommentIndex() {
        return (int) super.getLong("position_comment_index");
    }

    /** Who placed the comment. */
    public BinderMember getCreator() {
        return getActor();
    }

    /** Edited after it was posted. */
    public boolean isEdited() {
        return isModified();
    }
}
