package app.core;

public interface FeedManager {
}
