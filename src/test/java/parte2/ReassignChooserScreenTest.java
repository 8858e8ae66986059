package parte2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.contacts.ContactItem;
import app.meet.ServiceTestAccounts;
import app.model.User;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;

/**
 * E2.5 through its screen: the reassign chooser opened from an action editor lists the
 * conversation's members; tapping one hands that member back to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassignChooserScreenTest {

    @Test
    public void pickedMemberIsHandedBack() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "zoe@example.com", "pw-z", "Zoe", "Z").isSuccess());
        String zoe = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Deal"), null).getData().getString("board_id");
        List<String> ids = new ArrayList<>();
        ids.add(zoe);
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", board).addParam("user_ids", ids), null).isSuccess());

        BinderObjectVO vo = new BinderObjectVO();
        vo.setObjectId(board);
        Bundle extras = new Bundle();
        extras.putInt("invite_type", 28);
        extras.putBoolean("is_create_edit", true);
        extras.putParcelable("BinderObjectVO", Parcels.wrap(vo));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReassignMemberActivity.class).putExtras(extras);
        ReassignMemberActivity activity = Robolectric.buildActivity(ReassignMemberActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(IdRes.recyclerView);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        int zoeRow = -1;
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = textOf(list.getChildAt(i));
            seen.append('[').append(text).append(']');
            if (text.contains("Zoe")) zoeRow = i;
        }
        assertTrue(seen.toString(), zoeRow >= 0);
        list.getChildAt(zoeRow).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ContactItem<?> picked = shadow.getResultIntent().getParcelableExtra("contact");
        assertNotNull(picked);
        assertEquals(zoe, ((User) picked.getData()).getUserId());
        assertTrue(activity.isFinishing());
    }

    private static String textOf(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(textOf(group.getChildAt(i))).append(' ');
        }
        return out.toString();
    }
}
