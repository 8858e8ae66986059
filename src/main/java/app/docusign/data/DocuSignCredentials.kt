package app.docusign.data

/** The DocuSign link credentials, as a transaction's data or the user's tag holds them. */
typealias DocuSignCredentials = we.Credentials
