package app.user;

public class ControllerRegistry {
}
