package app.model;

public class MeetCommand {
}
