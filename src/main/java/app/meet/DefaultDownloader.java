package app.meet;

public class DefaultDownloader {
}
