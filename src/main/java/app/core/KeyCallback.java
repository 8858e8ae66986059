package app.core;

public interface KeyCallback {
}
