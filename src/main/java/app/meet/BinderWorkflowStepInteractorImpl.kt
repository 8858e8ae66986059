/*
 * Keeps a live cache of one workflow step's activity feeds, keyed by id. attach sets the step and
 * listener and resets the cache. subscribeActivities opens a subscription: its first reply fills
 * the cache and hands the caller the full list, and later updates are split into added, updated
 * and deleted batches for the listener. stop, or a new subscribe, cancels the previous
 * subscription.
 */
package app.meet

import android.text.TextUtils
import app.protocol.ApiRequest
import app.protocol.ApiResponse
import app.core.ClientFactory
import app.model.Feed
import app.model.WorkflowStep
import app.api.ApiClient
import com.belrazo.util.Log
import java.util.UUID

class BinderWorkflowStepInteractorImpl : BinderWorkflowStepInteractor {
    companion object {
        private const val TAG = "BinderWorkflowStepInteractor"
    }

    private val mBinderSdk: ApiClient by lazy { ClientFactory.getApiClient() }
    /**
     * Id of the open subscription, or null when none is open; it is also sent as the request id.
     */
    private var subscriptionId: String? = null
    private var binder : WorkflowStep? = null
    private var callback: ActivityFeedListener? = null
    /**
     * Replaced with an empty map on every attach, so feeds never survive a reattach; reading it
     * before attach throws.
     */
    lateinit var mFeeds : MutableMap<String/*id*/, Feed>

    override fun attach(binder: WorkflowStep?, callback: ActivityFeedListener) {
        this.binder = binder
        this.callback = callback
        this.mFeeds = mutableMapOf()
    }

    override fun subscribeActivities(c: ResultCallback<List<Feed>>?) {
        Log.d(TAG, "subscribeActivities: ")

        // Cancels any earlier subscription first, so at most one is live from this instance.
        unsubscribeActivities()
        val req = ApiRequest("RETRIEVE_LIST")
        subscriptionId = UUID.randomUUID().toString()
        // The handler is registered under the new id before the request is sent.
        mBinderSdk.subscribe(subscriptionId, object : ApiClient.SubscribeCallback {
            override fun onResponse(response: ApiResponse, requestId: String) {
                handleActivitiesResponse(response, c)
            }
            override fun onUpdate(response: ApiResponse, requestId: String) {
                handleActivitiesUpdates(response)
            }
        })
        // Reusing the subscription id as the request id ties this request to the handler above.
        req.setRequestId(subscriptionId)
        req.setObjectId(binder?.getObjectId())
        req.setItemId(binder?.getId())
        req.setSubscribe(true)
        req.addParam("property", "activities")
        Log.i(TAG, "subscribeActivities(), req={}", req)
        mBinderSdk.sendRequest(req)
    }

    override fun stop() {
        unsubscribeActivities()
    }

    private fun handleActivitiesUpdates(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleActivitiesUpdates: $response")
        // Updates whose status is not success are dropped without notifying anyone.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val updated = mutableListOf<Feed>()
            val added = mutableListOf<Feed>()
            val deleted = mutableListOf<Feed>()
            val feeds = response.getContent().getChildren("activities")
            if (feeds != null) {
                for (feed in feeds) {
                    val id = feed.getString("id")
                    val op = feed.getString("operation")
                    // ADD reuses a cached feed when there is one. Example: two ADD entries for id
                    // "a" in one update leave one cache entry, but the added batch holds that feed
                    // twice.
                    if ("ADD" == op) {
                        var f = this.mFeeds[id]
                        if (f == null) {
                            f = Feed.create(id, this.binder?.getObjectId())
                            this.mFeeds[id] = f
                        }
                        if (f != null) {
                            added.add(f)
                        }
                    } else if ("UPDATE" == op) {
                        // UPDATE reports only ids already cached; unknown ids are skipped.
                        val f = this.mFeeds[id]
                        if (f != null) {
                            updated.add(f)
                        }
                    } else if ("DELETE" == op) {
                        // DELETE evicts from the cache and reports only ids that were present.
                        val f = this.mFeeds.remove(id)
                        if (f != null) {
                            deleted.add(f)
                        }
                    }
                }
                // Batches go out in a fixed order (added, updated, deleted), and empty batches are
                // skipped.
                if (added.isNotEmpty()) {
                    callback?.onActivitiesAdded(added)
                }
                if (updated.isNotEmpty()) {
                    callback?.onActivitiesUpdated(updated)
                }
                if (deleted.isNotEmpty()) {
                    callback?.onActivitiesDeleted(deleted)
                }
            }
        }
    }

    /**
     * Handles the first reply. Each listed activity overwrites the cache entry with the same id,
     * so feeds cached before this call are kept and returned too. On failure the caller gets the
     * error code and message instead.
     */
    private fun handleActivitiesResponse(response: ApiResponse?, c: ResultCallback<List<Feed>>?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val activities = response.getContent().getChildren("activities")
            if (activities != null) {
                for (activity in activities) {
                    val id = activity.getString("id")
                    val feed = Feed.create(id, this.binder?.getObjectId())
                    mFeeds[id] = feed
                }
            }
            // A copy, so the caller's list does not change with the cache.
            c?.onSuccess(ArrayList(mFeeds.values))
        } else {
            c?.onError(response.getErrorCode(), response.getErrorMessage())
        }
    }

    private fun unsubscribeActivities() {
        // A null or empty id means nothing to cancel, and clearing it makes a repeated call do
        // nothing.
        if (!TextUtils.isEmpty(subscriptionId)) {
            mBinderSdk.unsubscribe(subscriptionId)
            subscriptionId = null
        }
    }
}
