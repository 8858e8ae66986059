package app.util

import android.content.Context
import app.core.AppContext
import app.core.OrgSettings

/** The signed-in org's settings, read through any context of the app. */
val Context.config: OrgSettings
    get() = AppContext.getConfig()
