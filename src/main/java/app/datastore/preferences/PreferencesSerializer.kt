/*
 * Parses a preference map proto from a stream and reports malformed data as DataStore corruption
 * rather than as a plain I/O failure.
 */
package app.datastore.preferences

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.IOException
import java.io.InputStream

internal class PreferencesSerializer {
    companion object {
        @Throws(IOException::class)
        fun readFrom(input: InputStream): PreferenceMap {
            try {
                return PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                // A parse error is rethrown as CorruptionException with the original exception as
                // its cause; any other IOException from the stream propagates unchanged.
                throw CorruptionException("Unable to parse preferences proto.", exception)
            }
        }
    }
}
