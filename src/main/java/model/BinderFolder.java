package model;

public class BinderFolder {
}
