package app.factory;

public class TodoFactory {
}
