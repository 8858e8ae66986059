package base;

import zf.BasePageActivity;

/**
 * An activity of the sign-in flows that shows its pages in R.id.fragment_container; back from a
 * page follows the page's getBackPageTag().
 */
public abstract class AuthBaseActivity extends BasePageActivity {

    /** Goes back to the page named by the current page's back tag; false when it names none. */
    public boolean navigateBack() {
        PageFragment page = getCurrentPage();
        if (!(page instanceof AuthBaseFragment)) {
            return false;
        }
        String tag = ((AuthBaseFragment) page).getBackPageTag();
        if ("previous_page_tag_activity".equals(tag)) {
            finish();
            return true;
        } else if (tag != null) {
            getSupportFragmentManager().popBackStack(tag, 0);
            return true;
        }
        return false;
    }
}
