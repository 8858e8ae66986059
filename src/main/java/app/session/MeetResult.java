package app.session;

public interface MeetResult {
}
