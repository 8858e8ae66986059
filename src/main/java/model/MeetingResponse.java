package model;

public class MeetingResponse {
}
