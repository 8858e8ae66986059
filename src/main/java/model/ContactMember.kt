package model

import app.model.User

/** A person picked from the device contacts rather than from the organization (name and email only). */
class ContactMember : User()
