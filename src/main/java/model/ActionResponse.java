package model;

public class ActionResponse {
}
