package model;

public class InvocationResponse {
}
