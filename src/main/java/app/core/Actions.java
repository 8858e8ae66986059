package app.core;

public class Actions {
}
