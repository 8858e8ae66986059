package meet;

/** The free time a meeting request asks for: how long the meeting is, within which window. */
public class FreeTimeInfo {
    private final long duration;
    private final long startTime;
    private final long endTime;

    public FreeTimeInfo(long duration, long startTime, long endTime) {
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The meeting's length (ms). */
    public long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
