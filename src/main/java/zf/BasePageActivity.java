package zf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talmelor.summitven.R;

import base.BaseActivity;
import base.PageFragment;

/**
 * An activity showing a flow of pages (PageFragment) in its R.id.fragment_container, one above the
 * other on the back stack. Results of screens a page opened go to the page on top.
 */
public abstract class BasePageActivity extends BaseActivity {

    /**
     * The flow closes once its last page is popped (back, or a page's own leave): nothing is left to
     * show. Checked after the pending transactions ran, so a page that replaces the popped ones counts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> new Handler(Looper.getMainLooper()).post(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0
                    && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                finish();
            }
        }));
    }

    /** The page on top, or null when the container holds none. */
    public PageFragment getCurrentPage() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof PageFragment ? (PageFragment) f : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PageFragment page = getCurrentPage();
        if (page != null) {
            page.onFragmentResult(requestCode, resultCode, data != null ? data.getExtras() : null);
        }
    }
}
