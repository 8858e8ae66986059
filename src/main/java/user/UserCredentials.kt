package user

import we.Credentials

/** The signed-in user's DocuSign link, as the account screen shows it. */
typealias UserCredentials = Credentials
