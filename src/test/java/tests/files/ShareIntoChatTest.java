package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.core.ClientFactory;
import app.meet.BinderFileManager;
import app.meet.BinderService;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.start.StartTest;
import share.ShareEntryActivity;

/** Share in: text or a file shared from another app goes into the conversation picked from the person's list. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoChatTest {
    private final List<UserBinder> chats = new ArrayList<>();

    @Before
    public void signedInWithTwoChats() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw-a")
                .addParam("first_name", "Ann").addParam("org_id", "acme.portal.example"), null).isSuccess());
        for (String name : new String[]{"Site", "Office"}) {
            BinderService.getInstance().makeUserBindersInteractor().createBinder3(name, false, false, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    chats.add(binder);
                }
            });
        }
        ShadowLooper.idleMainLooper();
        assertEquals(2, chats.size());
    }

    /** Hands the share intent to the app, opens the screen it starts and taps the chat named name. */
    private MXStackActivity shareInto(Intent share, String name) {
        // the other app's share sheet starts the app's share entry with the intent
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertNotNull("nothing receives " + share, entry);
        assertEquals(ShareEntryActivity.class.getName(), entry.activityInfo.name);
        ShareEntryActivity from = Robolectric.buildActivity(ShareEntryActivity.class, share).setup().get();
        Intent opened = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(IdRes.share_target_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            shown.add(row.getText().toString());
            if (name.equals(row.getText().toString())) {
                row.performClick();
            }
        }
        assertTrue(shown.toString(), shown.contains("Site") && shown.contains("Office"));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** levels.pdf, the file another app shares. */
    private static File pdf() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "levels.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 levels".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private String boardOf(String name) {
        for (UserBinder b : chats) if (name.equals(b.getName())) return b.getBoardId();
        throw new AssertionError(name);
    }

    @Test
    public void sharedTextIsPostedInThePickedChat() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Crane arrives at 10");
        shareInto(share, "Site");

        List<String> texts = new ArrayList<>();
        RelationServiceImpl feeds = new RelationServiceImpl();
        feeds.observeGroups(new Room(boardOf("Site")), new RelationService.EmptyRelationListener() {
            public void onContactsAdded(List<Feed> f) { }
            public void onContactsUpdated(List<Feed> f) { }
            public void onContactsRemoved(List<Feed> f) { }
        });
        feeds.loadContacts(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> result) {
                for (Feed f : result) if (f.getBoardComment() != null) texts.add(f.getBoardComment().getText());
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(texts.toString(), texts.contains("Crane arrives at 10"));
    }

    @Test
    public void sharedFileIsUploadedToThePickedChatOnly() throws IOException {
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf()));
        shareInto(share, "Office");

        assertEquals(List.of("levels.pdf"), fileNames(boardOf("Office")));
        assertEquals(List.of(), fileNames(boardOf("Site")));
        assertTrue(AppContext.getShareManager().takeSharedUris().isEmpty());
    }

    /** Signed out, a shared file asks for sign-in first; signed in, "Share to" lists her chats and the pick gets the file. */
    @Test
    public void aFileSharedSignedOutIsSharedAfterSignIn() throws Exception {
        ServiceTestAccounts.signOut(ClientFactory.getApiClient());
        assertTrue(LaunchApp.launch() instanceof OnBoardingActivity);
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf()));
        ShareEntryActivity from = Robolectric.buildActivity(ShareEntryActivity.class, share).setup().get();
        assertTrue(from.isFinishing());
        Intent login = Shadows.shadowOf(from).getNextStartedActivity();
        Activity signIn = Robolectric.buildActivity(OnBoardingActivity.class, login).setup().get();

        Activity main = StartTest.signInAndLand(signIn, "acme", "ann@example.com", "pw-a");
        shareInto(Shadows.shadowOf(main).getNextStartedActivity(), "Office");
        assertEquals(List.of("levels.pdf"), fileNames(boardOf("Office")));
    }

    /** A text share with no text closes at once; an image share with no file says so on the share screen, and OK closes it. */
    @Test
    public void aShareWithNothingInItClosesTheShareScreen() throws Exception {
        Intent noText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ShareEntryActivity text = Robolectric.buildActivity(ShareEntryActivity.class, noText).setup().get();
        assertTrue(text.isFinishing());
        assertNull(Shadows.shadowOf(text).getNextStartedActivity());

        Intent noFile = new Intent(Intent.ACTION_SEND).setType("image/png");
        ShareEntryActivity image = Robolectric.buildActivity(ShareEntryActivity.class, noFile).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(image, ActivityNavigator.asActivity(dialog.getContext()));
        assertEquals("Unsupported content", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(image.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(image.isFinishing());
    }

    private static List<String> fileNames(String boardId) {
        BinderFileManager files = new BinderFileManager();
        files.sendRequest(new Room(boardId), null, null);
        List<String> names = new ArrayList<>();
        files.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                for (BinderFile f : result) names.add(f.getName());
            }
        });
        ShadowLooper.idleMainLooper();
        assertNotNull(names);
        return names;
    }
}
