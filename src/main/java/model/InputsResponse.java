package model;

public class InputsResponse {
}
