package app.meet;

public class BinderInteractorImpl {
}
