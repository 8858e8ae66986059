package model;

/** Something the service knows by a unique id (a user, a board ...). */
public interface Entity {
    String getUniqueId();
}
