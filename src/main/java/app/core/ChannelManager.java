package app.core;

public class ChannelManager {
}
