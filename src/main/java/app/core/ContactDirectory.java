package app.core;

public class ContactDirectory {
}
