package app.meet;

public interface BinderApi {
}
