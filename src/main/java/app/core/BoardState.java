package app.core;

public class BoardState {
}
