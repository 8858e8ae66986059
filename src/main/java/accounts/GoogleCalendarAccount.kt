package accounts

/**
 * The user's linked Google calendar, whose busy times the meeting-request availability leaves
 * out. Available once linked (the provider's sign-in hands the account over), until disconnected.
 */
class GoogleCalendarAccount private constructor() {
    var account: CalendarAccount? = null
        private set

    fun isAvailable(): Boolean = account != null

    fun link(name: String) {
        account = CalendarAccount("calendar_type_google", name)
    }

    fun disconnect() {
        account = null
    }

    companion object {
        @JvmStatic
        val instance = GoogleCalendarAccount()
    }
}
