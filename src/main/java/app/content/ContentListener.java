package app.content;

public interface ContentListener {
}
