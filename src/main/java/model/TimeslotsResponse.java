package model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The meeting-request service's free start times of each asked day ("HHmmss"). */
public class TimeslotsResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("timeslots")
        private List<Day> timeslots;

        public List<Day> getTimeslots() {
            return timeslots;
        }
    }

    public static class Day {
        @SerializedName("date")
        private String date;
        @SerializedName("slots")
        private List<String> slots;

        /** "yyyy-MM-dd". */
        public String getDate() {
            return date;
        }

        public List<String> getSlots() {
            return slots;
        }
    }
}
