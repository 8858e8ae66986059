package app.meet;

public class AcknowledgePresenterState {
}
