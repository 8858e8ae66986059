package app.user;

public class BinderMapper {
}
