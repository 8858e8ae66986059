package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.actions.ActionsFilterFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import app.meet.ServiceTestAccounts;

import app.actions.ActionFilterEntity;
import app.config.IdRes;
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout;

/**
 * G1.1: a row of the actions filter shows its choice, and tapping it flips the filter it stands
 * for (a type row shows its tick only while chosen; a check-box row shows its box).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsFilterTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void typeRowShowsItsTickOnlyWhileChosen() {
        ActionsFilterItemLayout row = new ActionsFilterItemLayout(activity, null);
        ActionFilterEntity todo = new ActionFilterEntity("To-Do", false, false, 3);
        row.bind(todo, true);
        ImageView tick = row.findViewById(IdRes.icon);
        assertEquals("To-Do", ((TextView) row.findViewById(IdRes.title)).getText().toString());
        assertEquals(View.GONE, tick.getVisibility());

        row.toggleChecked();
        assertTrue(todo.isChecked());
        assertTrue(row.isChecked());
        assertEquals(View.VISIBLE, tick.getVisibility());
        assertEquals(3, row.getType());

        row.toggleChecked();
        assertFalse(todo.isChecked());
        assertEquals(View.GONE, tick.getVisibility());
    }

    @Test
    public void checkBoxRowFollowsTheFilter() {
        ActionsFilterItemLayout row = new ActionsFilterItemLayout(activity, null);
        ActionFilterEntity mine = new ActionFilterEntity("Created by me", true, true, 8);
        row.bind(mine, false);
        CheckBox box = row.findViewById(IdRes.checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isChecked());
        assertEquals(View.GONE, row.findViewById(IdRes.divider).getVisibility());

        row.setChecked(false);
        assertFalse(mine.isChecked());
        assertFalse(box.isChecked());
    }

    @Test
    public void filterScreenReturnsTheTypesChosen() {
        assertTrue(ServiceTestAccounts.signUp(ServiceTestAccounts.freshService(), "ann@example.com", "pw", "Ann", "A").isSuccess());
        Bundle args = new Bundle();
        args.putIntArray("mSelectedItems", new int[]{2});
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), MXStackActivity.class,
                ActionsFilterFragment.class.getName(), args, null);
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        assertTrue(((ActionsFilterItemLayout) screen.findViewById(IdRes.item_approval)).isChecked());
        screen.findViewById(IdRes.item_approval).performClick();
        screen.findViewById(IdRes.item_acknowledge).performClick();
        screen.findViewById(IdRes.item_esign).performClick();
        screen.findViewById(IdRes.actions_filter_apply).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        int[] chosen = Shadows.shadowOf(screen).getResultIntent().getIntArrayExtra("result");
        assertEquals(2, chosen.length);
        assertEquals(1, chosen[0]);
        assertEquals(3, chosen[1]);
    }
}
