package app.meet;

public class BinderControllerImpl {
}
