package model;

public class DocumentList {
}
