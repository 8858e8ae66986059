package model;

public class TimeslotsResponse {
}
