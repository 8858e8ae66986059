package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.belrazo.binder.ui.common.MXStackActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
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
import share.ShareEntryActivity;

/** F6 share in: text or a file shared from another app goes into the conversation picked from the person's list. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoChatTest {
    private final List<UserBinder> chats = new ArrayList<>();

    @Before
    public void signedInWithTwoChats() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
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
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "levels.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 levels".getBytes(StandardCharsets.UTF_8));
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        shareInto(share, "Office");

        assertEquals(List.of("levels.pdf"), fileNames(boardOf("Office")));
        assertEquals(List.of(), fileNames(boardOf("Site")));
        assertTrue(AppContext.getShareManager().takeSharedUris().isEmpty());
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
