package app.data;

public interface MemberCountListener<T> {
}
