package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A screen opened through ActivityNavigator lands in the stack container with its arguments, and
 * the activity tracker unwinds the stack to a given screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    public static class EchoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView tv = new TextView(inflater.getContext());
            tv.setText(requireArguments().getString("text"));
            return tv;
        }
    }

    @Test
    public void startFragmentHostsTheNamedFragmentWithItsArguments() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("text", "hello");
        ActivityNavigator.startFragment(from, BinderNavigator.getActivityClass(8), EchoFragment.class, args, "echo");

        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), started.getComponent().getClassName());

        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, started).setup().get();
        Fragment f = stack.findFragment("echo");
        assertTrue(f instanceof EchoFragment);
        assertEquals("hello", ((TextView) f.requireView()).getText().toString());
    }

    @Test
    public void registeredScreenWinsOverTheStackContainer() {
        BinderNavigator.register(42, Activity.class);
        assertSame(Activity.class, BinderNavigator.getActivityClass(42));
        assertSame(MXStackActivity.class, BinderNavigator.getActivityClass(43));
    }

    @Test
    public void popToFinishesOnlyTheScreensAboveTheTarget() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityNavigator.getInstance());
        Intent intent = new Intent().putExtra(ActivityNavigator.EXTRA_FRAGMENT, EchoFragment.class.getName())
                .putExtra(ActivityNavigator.EXTRA_ARGS, new Bundle());
        Activity bottom = Robolectric.buildActivity(Activity.class).setup().get();
        MXStackActivity middle = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();

        assertSame(top, ActivityNavigator.getInstance().getTopActivity());
        assertTrue(ActivityNavigator.getInstance().popTo(MXStackActivity.class));
        assertTrue(top.isFinishing());
        assertFalse(middle.isFinishing());
        assertFalse(bottom.isFinishing());
        assertNotNull(ActivityNavigator.getInstance().getTopActivity());
    }
}
