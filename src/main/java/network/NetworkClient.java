package network;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

/**
 * Data sources the media player reads through: local files, content and assets, and http(s)
 * with redirects across protocols allowed.
 */
public final class NetworkClient {
    private NetworkClient() {
    }

    public static DataSource.Factory create(Context context) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true);
        return new DefaultDataSource.Factory(context.getApplicationContext(), http);
    }
}
