package app.mention;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.data.Resource;
import app.meet.MentionFeedManager2;
import app.meet.ResultCallback;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;

/**
 * The chats where the signed-in user was mentioned, newest first, a page at a time: each entry
 * names the chat (its text is the chat's board id, which opening it needs), the message and its
 * sender. Dismissing one or all removes them on the service.
 */
public class MentionsViewModel extends ViewModel {

    static final int PAGE_SIZE = 20;

    /** Where the next page starts; -1 when there is none. */
    public static final class Paging {
        private long nextStart = -1;
        private boolean loaded;

        public boolean hasMore() {
            return nextStart != -1;
        }

        long getNextStart() {
            return nextStart;
        }
    }

    private final ApiClient client;
    private final MentionFeedManager2 manager = new MentionFeedManager2();
    private final Paging paging = new Paging();
    private final List<MentionItem> items = new ArrayList<>();
    private final MutableLiveData<Resource<List<MentionItem>>> mentions = new MutableLiveData<>();
    private final MutableLiveData<Resource<MentionItem>> dismissItemResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> dismissAllResult = new MutableLiveData<>();
    private long readTime;

    public MentionsViewModel() {
        client = ClientFactory.getApiClient();
        manager.sendItem(new Item(client.getUserId()), null);
    }

    public LiveData<Resource<List<MentionItem>>> getMentions() {
        return mentions;
    }

    public LiveData<Resource<MentionItem>> getDismissItemResult() {
        return dismissItemResult;
    }

    public LiveData<Resource<Boolean>> getDismissAllResult() {
        return dismissAllResult;
    }

    public Paging getPaging() {
        return paging;
    }

    /** The first page, or (loadMore) the page after the last one read while there is one. */
    public void loadMentions(boolean loadMore) {
        if (loadMore && paging.loaded && !paging.hasMore()) {
            return;
        }
        long start = loadMore ? paging.getNextStart() : -1;
        mentions.setValue(new Resource<>(Resource.Status.REQUESTING));
        manager.getChatsByRange(new ResultCallback<HashMap<Long, List<Feed>>>() {
            @Override
            public void onSuccess(HashMap<Long, List<Feed>> result) {
                List<MentionItem> page = new ArrayList<>();
                long next = -1;
                if (result != null) {
                    for (Map.Entry<Long, List<Feed>> e : result.entrySet()) {
                        next = e.getKey() == null ? -1 : e.getKey();
                        for (Feed feed : e.getValue()) {
                            page.add(toItem(feed));
                        }
                    }
                }
                paging.nextStart = next;
                paging.loaded = true;
                if (loadMore) {
                    items.addAll(page);
                    mentions.setValue(new Resource<>(page, Resource.Status.LOAD_MORE_COMPLETED));
                } else {
                    items.clear();
                    items.addAll(page);
                    mentions.setValue(new Resource<>(new ArrayList<>(items), Resource.Status.COMPLETED));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                mentions.setValue(new Resource<>(new ArrayList<>(items), Resource.Status.FAILED, errorCode, message));
            }
        }, start, PAGE_SIZE);
    }

    /** One mentioned chat: its latest message there, the sender's name and the time. */
    private MentionItem toItem(Feed feed) {
        String boardId = feed.getBoardId();
        MentionItem item = new MentionItem();
        item.setId(boardId);
        item.setText(boardId);
        long created = feed.getLong("created_time");
        item.setCreatedTime(created);
        item.setTimestamp(created);
        item.setSortOrder(created);
        item.setReadTime(readTime);
        String commentId = feed.getString("ref");
        if (!TextUtils.isEmpty(commentId)) {
            Comment comment = new Comment();
            comment.setBinderId(boardId);
            comment.setItemId(commentId);
            item.setMessage(comment);
        }
        String actor = feed.getString("actor");
        if (!TextUtils.isEmpty(actor)) {
            String first = client.getStringProperty(actor, "", "first_name");
            String last = client.getStringProperty(actor, "", "last_name");
            item.setSenderName(((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        }
        return item;
    }

    /** Everything listed counts as seen from now. */
    public void markAllRead() {
        readTime = System.currentTimeMillis();
        for (MentionItem item : items) {
            item.setReadTime(readTime);
        }
    }

    public void dismissItem(MentionItem item) {
        dismissItemResult.setValue(new Resource<>(item, Resource.Status.REQUESTING));
        manager.deleteItem(item.getId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                items.remove(item);
                dismissItemResult.setValue(new Resource<>(item, Resource.Status.COMPLETED));
            }

            @Override
            public void onError3(int errorCode, String message) {
                dismissItemResult.setValue(new Resource<>(item, Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    public void dismissAll() {
        dismissAllResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        manager.clearUnread(System.currentTimeMillis(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                items.clear();
                paging.nextStart = -1;
                dismissAllResult.setValue(new Resource<>(Boolean.TRUE, Resource.Status.COMPLETED));
            }

            @Override
            public void onError3(int errorCode, String message) {
                dismissAllResult.setValue(new Resource<>(Boolean.FALSE, Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    @Override
    protected void onCleared() {
        manager.release();
    }
}
