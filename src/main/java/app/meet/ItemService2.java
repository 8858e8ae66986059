/*
 * Defines a search service and the value types it exchanges. SearchCriteria gathers a keyword,
 * category, paging, date range and free-form filters through chainable setters, and toJson
 * flattens them into one JSON object. AggregatedCriteria instead writes its fields straight into
 * an ApiRequest, under a random sequence made once per instance. Results arrive as a SearchResult
 * of FeedItems. Each FeedItem turns its type string into a BinderEntity subclass and builds its
 * board's MeetingSettings lazily. A search's sequence is also the handle cancelSearch uses.
 */
package app.meet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Comment;
import app.model.Document2;
import app.model.MeetingSettings;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;

import app.protocol.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two search methods take their criteria plus a callback for the SearchResult. The cancel
 * methods work by request id, by search sequence, or on everything.
 */
public interface ItemService2 {
    void search(SearchCriteria criteria, ResultCallback<SearchResult> callback);

    void searchAggregated(AggregatedCriteria criteria, ResultCallback<SearchResult> callback);

    void cancelRequest(String requestId);

    /** Drops the answer of the search made with this sequence, if it has not come yet. */
    void cancelSearch(String sequence);

    void cancelAll();

    /**
     * Mutable builder in which every setter returns this for chaining. No setter checks its
     * argument. pageNumber starts at 0, pageSize at 40 and searchContent at false.
     */
    class SearchCriteria {
        private String keyword;
        private String category;
        private int pageNumber;
        private int pageSize = 40;
        private SearchFilter filter;
        private DateRange dateRange;
        private boolean searchContent = false;
        /**
         * Set only through the constructor. toJson writes it only when non-empty, and toString
         * prints it under the label id.
         */
        private String sequence;
        private String dataSource;

        public SearchCriteria(String sequence) {
            this.sequence = sequence;
        }

        /**
         * The filter map is created on first use. A repeated key replaces its earlier value.
         * setTypes and setIncludeAll also store through here.
         */
        public SearchCriteria addFilter(String key, String value) {
            if (filter == null) {
                filter = new SearchFilter();
            }
            filter.put(key, value);
            return this;
        }

        /**
         * keyword and category are put even when null. org.json drops a key put with null, so
         * unset values are simply absent from the object.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(sequence)) {
                    json.put("sequence", sequence);
                }
                json.put("keyword", keyword);
                json.put("category", category);
                if (dateRange != null) {
                    json.put("from_time", dateRange.from);
                    json.put("to_time", dateRange.to);
                }
                // start_index takes pageNumber unchanged, and setOffset writes the same field. So
                // setOffset(40) and setPageNumber(40) both give start_index 40, not page 40 times
                // pageSize.
                json.put("start_index", pageNumber);
                json.put("page_size", pageSize);
                json.put("is_search_content_library", searchContent);
                if (dataSource != null) {
                    json.put("data_source", dataSource);
                }

                // Filter entries are copied last, at the top level of the object, so a filter key
                // overwrites a field set above. For example, addFilter("page_size", "10") after
                // setPageSize(40) sends the string "10".
                if (filter != null) {
                    for (Map.Entry<String, String> entry : filter.entries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException ex) {
                // A JSONException is only printed, and the partly filled object is still returned.
                ex.printStackTrace();
            }
            return json;
        }

        /** The kinds searched, comma separated (file, transaction, todo ...). */
        public SearchCriteria setTypes(String types) {
            // Stored as a filter entry, so it reaches the JSON as a top-level types key.
            return addFilter("types", types);
        }

        /** Also finds items the user can see but is not a member of (e.g. shared templates). */
        public SearchCriteria setIncludeAll(boolean includeAll) {
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            return addFilter("include_all", String.valueOf(includeAll));
        }

        /** The index of the first result wanted. */
        public SearchCriteria setOffset(int offset) {
            // Same field as setPageNumber, so the last of the two calls wins.
            return setPageNumber(offset);
        }

        public SearchCriteria setCategory(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria setDataSource(String dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public SearchCriteria setDateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        public SearchCriteria setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public SearchCriteria setSearchContent(boolean searchContent) {
            this.searchContent = searchContent;
            return this;
        }

        public SearchCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + pageNumber +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + sequence + '\'' +
                    '}';
        }
    }

    /** The criteria of one search kept across its pages (e.g. the flows list's member search). */
    class Criteria extends SearchCriteria {
        public Criteria(String sequence) {
            super(sequence);
        }

        /**
         * Overridden only to narrow the return type, so a chain that starts with setCategory keeps
         * the Criteria type.
         */
        @Override
        public Criteria setCategory(String category) {
            super.setCategory(category);
            return this;
        }
    }

    /**
     * Plain string map with an initial capacity of 5. entries returns the map's live entry set,
     * not a copy.
     */
    class SearchFilter {
        private Map<String, String> filters = new HashMap<>(5);

        public SearchFilter() {
        }

        public SearchFilter put(String key, String value) {
            filters.put(key, value);
            return this;
        }

        Set<Map.Entry<String, String>> entries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    /**
     * Parcelable pair of epoch-style longs. writeToParcel and the Parcel constructor must keep the
     * same order, from then to.
     */
    class DateRange implements Parcelable {
        private long from;
        private long to;

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(from);
            out.writeLong(to);
        }

        /**
         * Android uses this to rebuild a DateRange from a Parcel. It delegates to the Parcel
         * constructor.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        /**
         * Reads the two longs in the order writeToParcel wrote them. Swapping either side would
         * exchange from and to.
         */
        public DateRange(Parcel in) {
            from = in.readLong();
            to = in.readLong();
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }
    }

    /**
     * totalCount stays -1 until setTotalCount is called. getItems and items return the same live
     * list, so changes through one show in the other.
     */
    class SearchResult {
        private int totalCount = -1;
        private String sequence;
        private String nextSequence;
        private List<FeedItem> items = new ArrayList<>();

        /**
         * Appends to the shared list, so count grows by one per call.
         */
        void addItem(FeedItem item) {
            this.items.add(item);
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getNextSequence() {
            return nextSequence;
        }

        public List<FeedItem> getItems() {
            return items;
        }

        /** How many results this page holds. */
        public int count() {
            return items.size();
        }

        public List<FeedItem> items() {
            return items;
        }

        void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        void setSequence(String sequence) {
            this.sequence = sequence;
        }

        public void setNextSequence(String nextSequence) {
            this.nextSequence = nextSequence;
        }
    }

    class FeedItem {
        private String boardId;
        private String userBoardId;
        private MeetingSettings innerBoard;
        private long feedSequence;
        private String userBoardRef;
        private String itemId;
        private String type;

        public BinderEntity getEntity() {
            BinderEntity entity = null;
            if ("comment".equals(type) || "page_comment".equals(type) ||
                    "todo_comment".equals(type) || "reply_comment".equals(type)) {
                entity = new Comment();
            } else if ("file".equals(type)) {
                entity = new BinderFile();
            } else if ("todo".equals(type)) {
                entity = new Task();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                entity = new UserBinder();
            } else if ("transaction".equals(type)) {
                entity = new Transaction();
            } else if ("signature".equals(type)) {
                entity = new Document2();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // session and user_board need no null check, because the chain above always builds a
            // UserBinder for them. Their board ref comes from userBoardId. Every other known type
            // uses userBoardRef, and all of them receive itemId through category.
            if ("session".equals(type) || "user_board".equals(type)) {
                entity.category(itemId);
                entity.setUserBoardRef(userBoardId);
            } else if (entity != null) {
                entity.category(itemId);
                entity.setUserBoardRef(userBoardRef);
            }
            return entity;
        }

        /**
         * Returns null for "session". Otherwise the hit's chat (its board) is created once with the
         * current boardId and cached, so a later setBoardId does not change it.
         */
        public MeetingSettings getInnerBoard() {
            if ("session".equals(type)) {
                return null;
            }

            if (innerBoard == null) {
                innerBoard = new MeetingSettings();
                innerBoard.setObjectId(boardId);
            }
            return innerBoard;
        }

        public String getBoardId() {
            return boardId;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        /** The feed's id as the chat names it: its sequence. */
        public long getFeedId() {
            return feedSequence;
        }

        public String getType() {
            return type;
        }

        /**
         * Alias of getBoardId, returning the same field.
         */
        public String getBinderId() {
            return getBoardId();
        }

        /** The user's entry of the board (as UserBinder's id). */
        public String getBoard() {
            return getUserBoardId();
        }

        public String getUserBoardId() {
            return userBoardId;
        }

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setUserBoardRef(String userBoardRef) {
            this.userBoardRef = userBoardRef;
        }

        void setItemId(String itemId) {
            this.itemId = itemId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Criteria for an aggregated search. The constructor is private, so instances come only from
     * the static factories. startIndex defaults to 0 and pageSize to 20.
     */
    class AggregatedCriteria {
        private String category;
        /**
         * Three states: null adds no created-by filter, TRUE means created by me and FALSE created
         * by others. Of createdByMe and createdByOthers, the last one called wins.
         */
        private Boolean createdByMeOrOthers;
        private String assignedTo;
        private int startIndex = 0;
        private int pageSize = 20;
        /**
         * A new random UUID for each instance, fixed for its lifetime. Paging by changing
         * startIndex on the same object keeps the sequence, while a fresh factory call gets a new
         * one.
         */
        private final String sequence = UUID.randomUUID().toString();

        private AggregatedCriteria(String category) {
            this.category = category;
        }

        /**
         * sequence, start_index, page_size and the category are always written, whatever the
         * category's value. The created-by key is added only after createdByMe or createdByOthers,
         * and assigned_to only when non-empty.
         */
        void applyTo(ApiRequest request) {
            request.put("sequence", sequence);
            request.put("start_index", startIndex);
            request.put("page_size", pageSize);
            request.put("aggregate_filter_category", category);
            if (createdByMeOrOthers != null) {
                request.put("aggregate_filter_created_by_me", createdByMeOrOthers);
            }

            if (!TextUtils.isEmpty(assignedTo)) {
                request.put("aggregate_filter_assigned_to", assignedTo);
            }
        }

        /**
         * forCategory and forCategoryName build identical criteria. forFile is the same with the
         * category "file".
         */
        public static AggregatedCriteria forCategory(String category) {
            return new AggregatedCriteria(category);
        }

        public static AggregatedCriteria forFile() {
            return new AggregatedCriteria("file");
        }

        public static AggregatedCriteria forCategoryName(String category) {
            return new AggregatedCriteria(category);
        }

        /**
         * assignedToMe and assignedToOthers write the same field, so the last call decides the
         * filter.
         */
        public AggregatedCriteria assignedToMe() {
            this.assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        public AggregatedCriteria createdByMe() {
            this.createdByMeOrOthers = Boolean.TRUE;
            return this;
        }

        public AggregatedCriteria createdByOthers() {
            this.createdByMeOrOthers = Boolean.FALSE;
            return this;
        }

        public AggregatedCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        @Override
        public String toString() {
            return "AggregatedCriteria{" +
                    "category='" + category + '\'' +
                    ", createdByMeOrOthers=" + createdByMeOrOthers +
                    ", assignedTo='" + assignedTo + '\'' +
                    ", startIndex=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", sequence='" + sequence + '\'' +
                    '}';
        }
    }
}
