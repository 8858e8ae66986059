package model;

public class TransactionResponse {
}
