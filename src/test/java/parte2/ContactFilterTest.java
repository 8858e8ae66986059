package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;

import app.api.ApiClient;
import app.config.IdRes;
import app.contacts.ContactFilterFragment;
import app.meet.ServiceTestAccounts;

/**
 * E2.4 (filter contacts): the filter screen starts from the filter in use, and the one picked
 * (external contacts) goes back to the contact list; reset returns to showing everyone.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFilterTest {

    private static MXStackActivity open(int filter) {
        Bundle args = new Bundle();
        args.putInt("contact_filter_type", filter);
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ContactFilterFragment.class, args, ContactFilterFragment.TAG);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void pickedFilterGoesBackToTheList() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());

        MXStackActivity activity = open(15);
        View confirm = activity.findViewById(IdRes.btnConfirm);
        assertFalse(confirm.isEnabled());
        activity.findViewById(IdRes.layoutExternal).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.iconShowExternals).getVisibility());
        confirm.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("contact_filter_type", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetShowsEveryoneAgain() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());

        MXStackActivity activity = open(4);
        View reset = activity.findViewById(IdRes.button);
        assertTrue(reset.isEnabled());
        reset.performClick();
        assertEquals(View.GONE, activity.findViewById(IdRes.iconShowExternals).getVisibility());
        assertFalse(reset.isEnabled());
        assertTrue(activity.findViewById(IdRes.btnConfirm).isEnabled());
    }
}
