package app.event;

public class BoardEvent {
}
