package app.core;

public class CapabilityState {
}
