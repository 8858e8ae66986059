package app.model;

public class Binder {
}
