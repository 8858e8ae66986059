package app.user;

public interface AutoCompleteBanner {
}
