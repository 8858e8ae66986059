package app.flow2;

public class BoardPrivileges {
}
