package accounts

/** A calendar account linked for meeting-request availability: its provider and account name. */
class CalendarAccount(val provider: String, val name: String)
