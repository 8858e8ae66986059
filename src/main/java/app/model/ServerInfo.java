package app.model;

public class ServerInfo {
}
