package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
