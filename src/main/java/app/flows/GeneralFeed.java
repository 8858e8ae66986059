package app.flows;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.Feed;
import app.model.UserBinder;

/**
 * One post of a subscription channel (a binder flagged is_subscription), as the subscriptions
 * screens show it: the channel's name, the post's title, summary, description, icon, label,
 * detail (HTML) and detail items. Values are copied out of the post's stored properties when it is
 * read, so a GeneralFeed can travel in an Intent.
 */
public class GeneralFeed implements Parcelable {

    /** A "label: value" line of the detail page. */
    public static class DetailItem implements Parcelable {
        private final String label;
        private final String value;

        public DetailItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        protected DetailItem(Parcel in) {
            label = in.readString();
            value = in.readString();
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DetailItem> CREATOR = new Creator<DetailItem>() {
            @Override
            public DetailItem createFromParcel(Parcel in) {
                return new DetailItem(in);
            }

            @Override
            public DetailItem[] newArray(int size) {
                return new DetailItem[size];
            }
        };
    }

    private String id;
    private String boardId;
    private String name;
    private String title;
    private String subtitle;
    private String summary;
    private String description;
    private String iconUrl;
    private String label;
    private String detailText;
    private long timestamp;
    private List<DetailItem> detailItems = new ArrayList<>();

    public GeneralFeed(String id, String boardId) {
        this.id = id;
        this.boardId = boardId;
    }

    /** Reads the post's stored properties; the channel gives the name shown above each post. */
    public static GeneralFeed from(Feed feed, UserBinder channel) {
        String boardId = !TextUtils.isEmpty(feed.getBoardId()) ? feed.getBoardId() : channel.getBoardId();
        GeneralFeed g = new GeneralFeed(feed.getId(), boardId);
        g.name = channel.getName();
        g.title = feed.getString("title");
        g.subtitle = feed.getString("subtitle");
        g.summary = feed.getString("summary");
        g.description = feed.getString("description");
        g.iconUrl = feed.getString("icon_url");
        g.label = feed.getString("label");
        g.detailText = feed.getString("detail");
        g.timestamp = feed.getLong("created_time");
        g.detailItems = parseDetailItems(feed.getString("detail_items"));
        return g;
    }

    static List<DetailItem> parseDetailItems(String json) {
        List<DetailItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    items.add(new DetailItem(o.optString("label"), o.optString("value")));
                }
            }
        } catch (JSONException e) {
            // A malformed list shows no detail items.
        }
        return items;
    }

    /** The icon is a resource of the channel's board (its URL names /board/). */
    public static boolean isBoardResource(GeneralFeed feed) {
        return feed != null && feed.iconUrl != null && feed.iconUrl.contains("/board/");
    }

    /** The icon is a resource of the org (group) (its URL names /group/). */
    public static boolean isGroupResource(GeneralFeed feed) {
        return feed != null && feed.iconUrl != null && feed.iconUrl.contains("/group/");
    }

    /** The same post of the same channel. */
    public boolean isSameAs(GeneralFeed other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(boardId, other.boardId);
    }

    /** Takes the other post's contents (an edited post); the identity stays. */
    public void updateFrom(GeneralFeed other) {
        name = other.name;
        title = other.title;
        subtitle = other.subtitle;
        summary = other.summary;
        description = other.description;
        iconUrl = other.iconUrl;
        label = other.label;
        detailText = other.detailText;
        timestamp = other.timestamp;
        detailItems = new ArrayList<>(other.detailItems);
    }

    public String getId() {
        return id;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getDetailText() {
        return detailText;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<DetailItem> getDetailItems() {
        return Collections.unmodifiableList(detailItems);
    }

    protected GeneralFeed(Parcel in) {
        id = in.readString();
        boardId = in.readString();
        name = in.readString();
        title = in.readString();
        subtitle = in.readString();
        summary = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        label = in.readString();
        detailText = in.readString();
        timestamp = in.readLong();
        detailItems = in.createTypedArrayList(DetailItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(boardId);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(label);
        dest.writeString(detailText);
        dest.writeLong(timestamp);
        dest.writeTypedList(detailItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeneralFeed> CREATOR = new Creator<GeneralFeed>() {
        @Override
        public GeneralFeed createFromParcel(Parcel in) {
            return new GeneralFeed(in);
        }

        @Override
        public GeneralFeed[] newArray(int size) {
            return new GeneralFeed[size];
        }
    };

    @Override
    public String toString() {
        return "GeneralFeed{id=" + id + ", boardId=" + boardId + ", title=" + title + "}";
    }
}
