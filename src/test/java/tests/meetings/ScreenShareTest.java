package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.belrazo.binder.ui.meet.ScreenShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * After the person consents to screen capture, the meeting's screen-share service goes to the
 * foreground with its notification (capture needs it there); the meeting reaches the service
 * through its binder. (The capture session itself comes from the device's MediaProjection, which
 * the host does not have.)
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

    @Test
    public void consentStartsTheForegroundShare() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ScreenShareService.class);
        start.putExtra("result_code", Activity.RESULT_OK);
        start.putExtra("data", new Intent("android.media.projection.CONSENT"));
        ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class, start)
                .create().startCommand(0, 1);
        ScreenShareService service = controller.get();

        Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "$meet", shown.getChannelId());
        assertEquals(RuntimeEnvironment.getApplication().getString(app.config.StringRes.screen_share_notification_title),
                shown.extras.getString(Notification.EXTRA_TITLE));

        IBinder binder = service.onBind(start);
        assertSame(service, ((ScreenShareService.ScreenShareBinder) binder).getService());
    }
}
