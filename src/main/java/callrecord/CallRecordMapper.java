package callrecord;

import app.call.CallRecord;
import app.model.CallLog;

/**
 * The call log entry a call is kept under, for the call log requests.
 */
public final class CallRecordMapper {
    private CallRecordMapper() {
    }

    /** The owner's call log entry with the call's id, or null for no call. */
    public static CallLog toCallLog(CallRecord call) {
        if (call == null) {
            return null;
        }
        return new CallLog(call.getOwnerUserId(), String.valueOf(call.getId()));
    }
}
