package base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A page of a multi-page flow (sign-in, sign-up) shown in one activity's container. Each page is
 * added under its tag as back-stack name, and remembers the page it was opened from so back can
 * return there (OnBoardingActivity.PAGE_TAG_ACTIVITY: back closes the activity). Results from
 * other screens reach the page on top through onFragmentResult.
 */
public class PageFragment extends Fragment {
    private static final String KEY_PREVIOUS_PAGE_TAG = "previous_page_tag";
    private static final String KEY_REPLACE_ON_BACK = "replace_on_back";

    private String previousPageTag;
    private boolean replaceOnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            previousPageTag = savedInstanceState.getString(KEY_PREVIOUS_PAGE_TAG, previousPageTag);
            replaceOnBack = savedInstanceState.getBoolean(KEY_REPLACE_ON_BACK, replaceOnBack);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PREVIOUS_PAGE_TAG, previousPageTag);
        outState.putBoolean(KEY_REPLACE_ON_BACK, replaceOnBack);
    }

    /** The tag (and back-stack name) the page was added under. */
    public String getPageTag() {
        return getTag();
    }

    public String getPreviousPageTag() {
        return previousPageTag;
    }

    public void setPreviousPageTag(String tag) {
        previousPageTag = tag;
    }

    public void setReplaceOnBack(boolean replaceOnBack) {
        this.replaceOnBack = replaceOnBack;
    }

    /** A result for this page from a screen it opened (requestCode as it asked). */
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }
}
