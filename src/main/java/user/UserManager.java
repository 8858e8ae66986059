package user;

public class UserManager {
}
