package tests.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import tests.start.LaunchApp;

/** From the launcher to the Actions tab and an action's details screen, as a person taps. */
public final class ActionScreens {
    private ActionScreens() {
    }

    public static final class Opened {
        public MainActivity main;
        public androidx.appcompat.app.AppCompatActivity screen;
    }

    /** Starts the app, taps the Actions tab and the row of the action named name. */
    public static Opened openFromActionsTab(String name) throws Exception {
        Opened o = new Opened();
        // what earlier screens started is behind us
        while (Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        o.main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) o.main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        RecyclerView list = list(o.main);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && name.contentEquals(title.getText())) row = list.getChildAt(i);
        }
        assertNotNull(name + " is listed", row);
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(o.main).getNextStartedActivity();
        assertNotNull("a screen opens", open);
        o.screen = (androidx.appcompat.app.AppCompatActivity) Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), open).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(o.screen);
        return o;
    }

    /** The titles the Actions tab lists under Your turn, back on the tab as the screen closes. */
    public static List<String> yourTurn(MainActivity main) {
        // the details screen closes: the landing screen pauses under it and resumes
        assertTrue(LaunchApp.shown.get() == main);
        LaunchApp.shown.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = list(main);
        List<String> out = new ArrayList<>();
        if (!list.isShown()) {
            // a person then reads the tab's empty view: nothing is listed
            assertTrue("the Actions tab shows neither its list nor its empty view",
                    main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions)
                            .getView().findViewById(R.id.layout_empty).isShown());
            return out;
        }
        boolean mine = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (ConversationScreens.find(r, main.getString(R.string.Your_Turn)) != null) mine = true;
            else if (r.findViewById(R.id.title) == null || ConversationScreens.find(r, main.getString(R.string.Pending_Actions)) != null) mine = false;
            else if (mine) out.add(String.valueOf(((TextView) r.findViewById(R.id.title)).getText()));
        }
        return out;
    }

    private static RecyclerView list(MainActivity main) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions)
                .getView().findViewById(R.id.recyclerview_actions);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        return list;
    }
}
