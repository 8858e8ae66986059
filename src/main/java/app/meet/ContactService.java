package app.meet;

/** The contacts service ContactManager implements. */
public interface ContactService extends ContactManagerApi {
}
