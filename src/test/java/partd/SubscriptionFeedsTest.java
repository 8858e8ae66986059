package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.feeds.GeneralFeedsPresenter;
import app.feeds.GeneralFeedsView;
import app.feeds.SubscriptionDetailPresenter;
import app.feeds.SubscriptionDetailView;
import app.flows.GeneralFeed;
import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * D7: a subscription channel's posts reach the subscriptions list, new posts arrive while it is
 * open, and a post's detail page shows what was posted.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFeedsTest {

    private ApiClient client;
    private String channelId;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "ann@example.com", "secret12", "Ann", "Lee");
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "secret12").isSuccess());
        ApiResponse created = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Company News"), null);
        channelId = created.getData().getString("board_id");
        ApiRequest flag = new ApiRequest("UPDATE_BOARD");
        flag.setObjectId(channelId);
        flag.addParam("is_subscription", true);
        assertTrue(client.send(flag, null).isSuccess());
        // An ordinary chat is not a channel.
        client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lunch"), null);
    }

    private void post(String title, String summary) {
        ApiRequest req = new ApiRequest("POST_GENERAL_FEED");
        req.setObjectId(channelId);
        req.addParam("title", title);
        req.addParam("summary", summary);
        req.addParam("label", "HR");
        req.addParam("detail_items", "[{\"label\":\"Where\",\"value\":\"Main office\"}]");
        assertTrue(client.send(req, null).isSuccess());
    }

    @Test
    public void channelPostsAreListedAndNewOnesArrive() {
        post("Office closed Friday", "The office is closed on Friday.");
        RecordingView view = new RecordingView();
        GeneralFeedsPresenter presenter = new GeneralFeedsPresenter();
        presenter.start(null);
        presenter.attachView(view);

        assertEquals(1, view.binders.size());
        assertEquals("Company News", view.binders.get(0).getName());
        assertEquals(1, view.loaded.size());
        GeneralFeed feed = view.loaded.get(0);
        assertEquals("Office closed Friday", feed.getTitle());
        assertEquals("Company News", feed.getName());
        assertEquals(channelId, feed.getBoardId());

        post("New parking rules", "Park in lot B.");
        assertEquals(1, view.added.size());
        assertEquals("New parking rules", view.added.get(0).getTitle());
        presenter.release();
    }

    @Test
    public void detailPageShowsThePost() {
        post("Office closed Friday", "The office is closed on Friday.");
        RecordingView list = new RecordingView();
        GeneralFeedsPresenter presenter = new GeneralFeedsPresenter();
        presenter.attachView(list);
        GeneralFeed feed = list.loaded.get(0);

        List<String> shown = new ArrayList<>();
        SubscriptionDetailPresenter detail = new SubscriptionDetailPresenter();
        detail.start(feed);
        detail.attachView(new SubscriptionDetailView() {
            @Override public void showIcon(String iconUrl) { }
            @Override public void showDate(long date) { shown.add("date:" + (date > 0)); }
            @Override public void showTitle(String title) { shown.add("title:" + title); }
            @Override public void showSubtitle(String subtitle) { }
            @Override public void showDescription(String description) { }
            @Override public void showLabel(String label) { shown.add("label:" + label); }
            @Override public void showDetailItems(List<GeneralFeed.DetailItem> items, String detailText) {
                for (GeneralFeed.DetailItem i : items) shown.add(i.getLabel() + "=" + i.getValue());
            }
        });
        assertTrue(shown.toString(), shown.contains("title:Office closed Friday"));
        assertTrue(shown.contains("label:HR"));
        assertTrue(shown.contains("date:true"));
        assertTrue(shown.contains("Where=Main office"));
        presenter.release();
    }

    static class RecordingView implements GeneralFeedsView {
        final List<UserBinder> binders = new ArrayList<>();
        final List<GeneralFeed> loaded = new ArrayList<>();
        final List<GeneralFeed> added = new ArrayList<>();

        @Override public void onFeedsLoaded(List<GeneralFeed> feeds) { loaded.addAll(feeds); }
        @Override public void onFeedsAdded(List<GeneralFeed> feedsAdded) { added.addAll(feedsAdded); }
        @Override public void onFeedsUpdated(List<GeneralFeed> feedsUpdated) { }
        @Override public void onFeedsRemoved(List<Feed> feedsRemoved) { }
        @Override public void onBindersLoaded(List<UserBinder> b) { binders.addAll(b); }
        @Override public void onBindersAdded(Collection<UserBinder> b) { binders.addAll(b); }
        @Override public void onBindersRemoved(Collection<UserBinder> b) { binders.removeAll(b); }
    }
}
