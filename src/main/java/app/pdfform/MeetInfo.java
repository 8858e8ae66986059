package app.pdfform;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import calendar.TimeZoneInfo;

/**
 * What a meeting is scheduled as: topic, agenda, start and end, time zone, repeat rule and its
 * exception dates, reminder, and the security and recording options. The schedule and edit
 * screens fill it in and the interactors send it to the server. The screens reach some fields
 * under more than one name (topic/name, startTime/startDate/date, rrule/repeatRule ...); each
 * pair reads and writes one field.
 */
public class MeetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String meetId;
    private String boardId;
    private String topic;
    private String agenda;
    private Date startDate;
    private Date endDate;
    private String timeZoneId;
    private String rrule;
    private String exdate;
    /** Minutes before the start at which the reminder fires; 0 for none. */
    private long remindOffset;
    private int meetType;
    private String recordType;
    private boolean newMeeting;
    private boolean waitingRoomEnabled;
    private boolean privateEnabled;
    private boolean passwordEnabled;
    private boolean internalOnly;
    private boolean approvalRequired;
    private boolean recordingEnabled;
    private boolean autoRecord;
    private boolean hostOnly;
    private boolean inviteEnabled;
    private boolean muteOnEntry;
    private boolean locked;
    private boolean telephonyEnabled;
    private boolean voipEnabled = true;
    /** Set for a meeting held on an outside service ("SERVICE_ZOOM"), with its join details. */
    private String vendorService;
    private String joinUrl;
    private String meetingId;
    private String password;

    private String vendorMeetId;
    private String sessionKey;
    /** Links in the meet's details that the editor checks before saving. */
    private List<String> links = new ArrayList<>();
    private String clientId;
    /** The user id the meet is scheduled for. */
    private String owner;

    public String getMeetId() {
        return meetId;
    }

    public void setMeetId(String meetId) {
        this.meetId = meetId;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getName() {
        return topic;
    }

    public void setName(String name) {
        this.topic = name;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartTime() {
        return startDate;
    }

    public void setStartTime(Date startTime) {
        this.startDate = startTime;
    }

    public Date getDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndTime() {
        return endDate;
    }

    public void setEndTime(Date endTime) {
        this.endDate = endTime;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTimeZone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimezone() {
        return timeZoneId;
    }

    public void setTimezone(String timezone) {
        this.timeZoneId = timezone;
    }

    /** The zone's name with its offset at the meeting start, e.g. "(GMT+01:00) Europe/Paris". */
    public String getTimeZoneName() {
        String id = TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault().getID() : timeZoneId;
        long at = startDate != null ? startDate.getTime() : System.currentTimeMillis();
        return new TimeZoneInfo(id, at).getDisplayName();
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getRRule() {
        return rrule;
    }

    public void setRRule(String rrule) {
        this.rrule = rrule;
    }

    public void setRepeatRule(String rule) {
        this.rrule = rule;
    }

    public boolean isRecurringMeet() {
        return !TextUtils.isEmpty(rrule);
    }

    /** Comma separated start times of the occurrences left out of the series. */
    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public String getExDates() {
        return exdate;
    }

    public void setExDates(String exDates) {
        this.exdate = exDates;
    }

    public long getRemindOffset() {
        return remindOffset;
    }

    public void setRemindOffset(long remindOffset) {
        this.remindOffset = remindOffset;
    }

    public long getReminderInterval() {
        return remindOffset;
    }

    public void setReminderInterval(long reminderInterval) {
        this.remindOffset = reminderInterval;
    }

    public long getMeetReminderInterval() {
        return remindOffset;
    }

    public long getRemindTime() {
        return remindOffset;
    }

    public int getMeetType() {
        return meetType;
    }

    public void setMeetType(int meetType) {
        this.meetType = meetType;
    }

    /** "local", "cloud" or "none". */
    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getRecordingType() {
        return recordType;
    }

    public void setRecordingType(String recordingType) {
        this.recordType = recordingType;
    }

    public void setNewMeeting(boolean newMeeting) {
        this.newMeeting = newMeeting;
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoomEnabled;
    }

    public void setWaitingRoomEnabled(boolean waitingRoomEnabled) {
        this.waitingRoomEnabled = waitingRoomEnabled;
    }

    public boolean isPrivateEnabled() {
        return privateEnabled;
    }

    public void setPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
    }

    public boolean isPrivate() {
        return privateEnabled;
    }

    public void setPrivate(boolean isPrivate) {
        this.privateEnabled = isPrivate;
    }

    public boolean isPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public boolean isPasswordProtected() {
        return passwordEnabled;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordEnabled = passwordProtected;
    }

    public boolean isPasscodeRequired() {
        return passwordEnabled;
    }

    public void setPasscodeRequired(boolean passcodeRequired) {
        this.passwordEnabled = passcodeRequired;
    }

    public boolean isInternalOnly() {
        return internalOnly;
    }

    public void setInternalOnly(boolean internalOnly) {
        this.internalOnly = internalOnly;
    }

    public boolean isApprovalRequired() {
        return approvalRequired;
    }

    public void setApprovalRequired(boolean approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public void setAutoRecord(boolean autoRecord) {
        this.autoRecord = autoRecord;
    }

    public boolean isHostOnly() {
        return hostOnly;
    }

    public boolean isInviteEnabled() {
        return inviteEnabled;
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }

    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }

    public void setMuteOnEntry(boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    public void setTelephonyEnabled(boolean telephonyEnabled) {
        this.telephonyEnabled = telephonyEnabled;
    }

    public boolean isVoipEnabled() {
        return voipEnabled;
    }

    public void setVoipEnabled(boolean voipEnabled) {
        this.voipEnabled = voipEnabled;
    }

    public String getVendorService() {
        return vendorService;
    }

    public void setVendorService(String vendorService) {
        this.vendorService = vendorService;
    }

    public String getVendorMeetId() {
        return vendorMeetId;
    }

    public void setVendorMeetId(String vendorMeetId) {
        this.vendorMeetId = vendorMeetId;
    }

    /** The Zoom OAuth client the meeting was made through. */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "MeetInfo{topic='" + topic + "', start=" + startDate + ", end=" + endDate
                + ", zone=" + timeZoneId + ", rrule='" + rrule + "'}";
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public List<String> getLinks() {
        return links;
    }

    public void setDescription(String description) {
        this.agenda = description;
    }

    public void setRecurrenceRule(String rule) {
        this.rrule = rule;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
