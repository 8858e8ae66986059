package app.core;

/**
 * Decides which items pass, for example which incoming messages a listener sees.
 */
public interface Filter2<T> {
    boolean accept(T item);
}
