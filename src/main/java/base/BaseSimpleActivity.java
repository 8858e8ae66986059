package base;

import android.os.Bundle;

import androidx.core.view.WindowCompat;

/**
 * A full-screen activity without an action bar that draws under the system bars (loading and
 * hand-off screens).
 */
public abstract class BaseSimpleActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
}
