package app.model;

public class MembershipManager {
}
