package base;

/**
 * A page of the sign-in flows (OnBoardingActivity, AddAccountActivity). Back from it goes to
 * getBackPageTag(): the page it was opened from, or "previous_page_tag_activity" to close the
 * activity.
 */
public class AuthBaseFragment extends PageFragment {
    public String getBackPageTag() {
        return getPreviousPageTag();
    }
}
