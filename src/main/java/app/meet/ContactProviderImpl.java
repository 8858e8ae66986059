package app.meet;

public class ContactProviderImpl {
}
