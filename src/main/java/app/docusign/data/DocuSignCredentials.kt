package app.docusign.data

import we.Credentials

/** The DocuSign link credentials, as a transaction's data or the user's tag holds them. */
typealias DocuSignCredentials = Credentials
