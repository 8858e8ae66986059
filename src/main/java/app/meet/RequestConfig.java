package app.meet;

public class RequestConfig {
}
