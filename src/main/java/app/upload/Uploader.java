package app.upload;

public class Uploader {
}
