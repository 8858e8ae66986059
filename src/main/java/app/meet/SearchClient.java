package app.meet;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/**
 * ItemService2 over the core client: sends a search ("USER_SEARCH") built from the criteria and
 * hands back the matching items (board, user board, item and its type) with the total and the
 * next page's start. A cancelled request's answer is dropped.
 */
public class SearchClient implements ItemService2 {

    private final ApiClient client;
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    public SearchClient() {
        this(ClientFactory.getApiClient());
    }

    public SearchClient(ApiClient client) {
        this.client = client;
    }

    @Override
    public void search(SearchCriteria criteria, ResultCallback<SearchResult> callback) {
        ApiRequest request = new ApiRequest("USER_SEARCH");
        request.setRequestId(UUID.randomUUID().toString());
        JSONObject json = criteria.toJson();
        if (!json.optString("sequence").isEmpty()) {
            request.setRequestId(json.optString("sequence"));
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            request.addParam(key, json.opt(key));
        }
        send(request, callback);
    }

    @Override
    public void searchAggregated(AggregatedCriteria criteria, ResultCallback<SearchResult> callback) {
        ApiRequest request = new ApiRequest("USER_SEARCH");
        request.setRequestId(UUID.randomUUID().toString());
        criteria.applyTo(request);
        // The aggregated form names its kind "aggregate_filter_category".
        Object category = request.getParam("aggregate_filter_category");
        if (category != null) {
            request.addParam("category", category);
        }
        send(request, callback);
    }

    private void send(ApiRequest request, ResultCallback<SearchResult> callback) {
        String id = request.getRequestId();
        pending.add(id);
        client.send(request, (response, requestId) -> {
            if (!pending.remove(id) || callback == null) {
                return;
            }
            if (!response.isSuccess()) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
                return;
            }
            callback.onSuccess(toResult(response.getData()));
        });
    }

    static SearchResult toResult(ResponseData data) {
        SearchResult result = new SearchResult();
        if (data == null) {
            return result;
        }
        result.setSequence(data.getString("sequence"));
        result.setTotalCount(data.getInt("count"));
        String next = data.getString("page_start");
        result.setNextSequence(TextUtils.isEmpty(next) ? null : next);
        for (ResponseData hit : data.getList("result")) {
            FeedItem item = new FeedItem();
            item.setBoardId(hit.getString("board_id"));
            item.setUserBoardId(hit.getString("userboard_id"));
            // the item's own object: its board, or the object a flow step keeps its action on
            item.setUserBoardRef(TextUtils.isEmpty(hit.getString("object_id"))
                    ? hit.getString("board_id") : hit.getString("object_id"));
            item.setItemId(hit.getString("item_id"));
            item.setType(hit.getString("type"));
            item.setFeedSequence(hit.getLong("feed_sequence"));
            result.addItem(item);
        }
        return result;
    }

    @Override
    public void cancelRequest(String requestId) {
        if (requestId != null) {
            pending.remove(requestId);
        }
    }

    @Override
    public void cancelSearch(String sequence) {
        cancelRequest(sequence);
    }

    @Override
    public void cancelAll() {
        pending.clear();
    }
}
