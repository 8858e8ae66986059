package app.core;

public interface BinderCollectionListener<T> {
}
