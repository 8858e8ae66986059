package app.model;

public class BoardRole {
}
