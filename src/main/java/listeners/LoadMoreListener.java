package listeners;

/**
 * Asks for the page after the given position (a sequence, index or timestamp).
 */
public interface LoadMoreListener<T> {
    void onLoadMore(T from);
}
