package validation

import app.access.AccessLevel

interface FileValidator {
    fun validate(status: AccessLevel?, listener: ValidationCallback?)
}
