package model;

public class CopyResponse {
}
