package app.meet;

public class WhiteboardRequest {
}
