package app.user;

public interface UserProvider {
}
