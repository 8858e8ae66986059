package app.listener;

public interface StringListener {
}
