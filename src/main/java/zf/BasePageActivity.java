package zf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.talmelor.summitven.R;

import base.BaseActivity;
import base.PageFragment;

/**
 * An activity showing a flow of pages (PageFragment) in its R.id.fragment_container, one above the
 * other on the back stack. Results of screens a page opened go to the page on top.
 */
public abstract class BasePageActivity extends BaseActivity {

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
