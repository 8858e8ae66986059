package core;

public interface CoBrowseTabListener<T> {
}
