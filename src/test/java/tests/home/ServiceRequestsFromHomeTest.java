package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.sr.SRListActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.api.LocalService;
import app.api.LocalServiceChannels;
import tests.start.LaunchApp;

/** The Home tab's service requests card opens my requests; one typed on the new-request form lists with when it was created and its channel. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ServiceRequestsFromHomeTest {

    @Test
    public void homeCardListsMyRequest() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sr@example.com", "pw", "Sam", "R").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "sr@example.com", "pw").isSuccess());
        LocalServiceChannels.addChannel(LocalService.getInstance(), client.getUserId(), "IT help");

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.hv).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SRListActivity.class.getName(), open.getComponent().getClassName());
        SRListActivity list = Robolectric.buildActivity(SRListActivity.class, open).setup().get();
        assertEquals("Service Requests", list.getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();
        // the search field is open to type in and says what it takes
        androidx.appcompat.widget.SearchView search = list.findViewById(R.id.sr_search);
        assertTrue(!search.isIconified());
        assertEquals("Search", String.valueOf(search.getQueryHint()));
        list.findViewById(R.id.sr_create_button).performClick();
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(BinderNavigator.containerFor(8), next).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) form.findViewById(R.id.subject_input)).setText("Printer broken");
        assertEquals("New request", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        ((TextView) form.findViewById(R.id.description_input)).setText("It jams");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_submit).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        // the screen's own layout places the rows (a list laid out by hand here is drawn over the search field)
        RecyclerView rows = list.findViewById(R.id.sr_list);
        LaunchApp.screenshot(list, "d8-sr-list.png");
        View row = rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1);
        assertEquals("Printer broken", ((TextView) row.findViewById(R.id.sr_title)).getText().toString());
        assertEquals("Created Today", ((TextView) row.findViewById(R.id.sr_date)).getText().toString());
        assertEquals("IT help", ((TextView) row.findViewById(R.id.sr_type_badge)).getText().toString());
    }

    /** With two channels, the one picked in the form's Channel field reads there by its name and badges the request. */
    @Test
    public void pickedChannelReadsItsName() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sr@example.com", "pw", "Sam", "R").isSuccess());
        LocalServiceChannels.addChannel(LocalService.getInstance(), client.getUserId(), "IT help");
        LocalServiceChannels.addChannel(LocalService.getInstance(), client.getUserId(), "HR desk");

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.hv).performClick();
        SRListActivity list = Robolectric.buildActivity(SRListActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        list.findViewById(R.id.sr_create_button).performClick();
        Activity form = Robolectric.buildActivity(BinderNavigator.containerFor(8), Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.AutoCompleteTextView channel = form.findViewById(R.id.channel_input);
        channel.showDropDown();
        ShadowLooper.idleMainLooper();
        android.widget.ListView choices = LaunchApp.findList(Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView());
        int hr = 0;
        while (!"HR desk".equals(((app.model.Contact) choices.getAdapter().getItem(hr)).getDisplayName())) hr++;
        choices.performItemClick(choices.getAdapter().getView(hr, null, choices), hr, hr);
        ShadowLooper.idleMainLooper();
        assertEquals("HR desk", channel.getText().toString());
        ((TextView) form.findViewById(R.id.subject_input)).setText("Payslip missing");
        ((TextView) form.findViewById(R.id.description_input)).setText("For March");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_submit).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list.findViewById(R.id.sr_list);
        View row = rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1);
        assertEquals("Payslip missing", ((TextView) row.findViewById(R.id.sr_title)).getText().toString());
        assertEquals("HR desk", ((TextView) row.findViewById(R.id.sr_type_badge)).getText().toString());
    }
}
