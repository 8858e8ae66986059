/*
 * Maps a store name to its file in the DataStore directory by appending ".preferences_pb".
 */
package app.datastore.preferences

import android.content.Context
import androidx.datastore.dataStoreFile

internal fun Context.preferencesFile(name: String) =
    this.dataStoreFile("$name.preferences_pb")
