package app.model;

public class ConnectionStatus {
}
