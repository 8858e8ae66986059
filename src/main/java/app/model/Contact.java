package app.model;

public interface Contact {
}
