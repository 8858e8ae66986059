/*
 * Builds one preferences DataStore per delegate instance on first read and returns that same store
 * on every later read. Reads after creation only check a volatile field; the first creation
 * happens under a lock. The migrations and the file location are both derived from the caller's
 * application context.
 */
package app.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Singleton preference datastore
 */
internal class PreferenceDataStoreSingleton(
    private val name: String,
    // Kept: the data store is created with this corruption handler.
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile, so a store assigned inside the lock is visible to threads that read it on the
     * unlocked fast path.
     */
    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null
    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return cachedDataStore ?: synchronized(lock) {
            // This is checked again under the lock because two threads can both miss the fast
            // path; without it each would build its own DataStore on the same file.
            if (cachedDataStore == null) {
                // The application context, not the caller's context, is passed to both the
                // migrations factory and the file producer.
                val applicationContext = thisRef.applicationContext
                cachedDataStore =
                    PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope
                    ) {
                        // DataStore calls this lambda to locate its file; for example, the name
                        // "settings" yields settings.preferences_pb.
                        applicationContext.preferencesFile(name = name)
                    }
            }
            cachedDataStore!!
        }
    }
}
