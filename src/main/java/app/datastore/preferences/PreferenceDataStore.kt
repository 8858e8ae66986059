package app.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.properties.ReadOnlyProperty

/**
 * Top-level func to get a preference DataStore instance.
 * Delegate will use the given name to create the file `<name>.preferences_pb` via `dataStoreFile`.
 *
 * The delegate creates its DataStore only once, under a lock, and returns the same instance afterwards.
 *
 * @param name The preference file name.
 * @param scope The scope handed to the created DataStore.
 * @param corruptionHandler Called by the created DataStore when its file cannot be read.
 * @param produceMigrations produce the migrations that should be executed before the DataStore is used.
 *   Called with the application context when the DataStore is first created.
 */
fun preferenceDataStore(
    name: String,
    corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
    produceMigrations: (Context) -> List<DataMigration<Preferences>> = { listOf() },
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
): ReadOnlyProperty<Context, DataStore<Preferences>> =
    PreferenceDataStoreSingleton(
        name,
        corruptionHandler,
        produceMigrations,
        scope)
