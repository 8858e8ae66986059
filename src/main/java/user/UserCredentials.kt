package user

/** The signed-in user's DocuSign link, as the account screen shows it. */
typealias UserCredentials = we.Credentials
