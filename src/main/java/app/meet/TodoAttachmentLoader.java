package app.meet;

/** The board service of one to-do's board: attachListener binds it to the to-do's board. */
public class TodoAttachmentLoader extends UserBinderInteractorImpl {
}
