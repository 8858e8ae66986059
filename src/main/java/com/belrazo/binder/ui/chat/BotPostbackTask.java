/*
 * Sends a bot postback for one chat feed item to a board's callback endpoint, and reports only the
 * local precheck to the UI. The constructor stores the arguments, and doInBackground passes them
 * to postBotPostback. That method returns 20 without sending when the item has no view token;
 * otherwise it builds the JSON body, sends it asynchronously with OkHttp and returns 0 at once.
 * onPostExecute then runs on the UI thread, hiding the progress indicator and showing a network
 * error for 20. The outcome of the HTTP call itself is only logged and never reaches the callback.
 */
package com.belrazo.binder.ui.chat;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import com.google.gson.annotations.SerializedName;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import app.core.AppContext;

import config.AppConfig;

import app.meet.SessionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import app.model.Feed;

import app.mvp.BaseView;

import resources.R;

public class BotPostbackTask extends AsyncTask {
    private static final String TAG = BotPostbackTask.class.getSimpleName();
    /**
     * The constructor captures this state and doInBackground reads it once. callback may be null,
     * and onPostExecute checks it before each use.
     */
    Feed item;
    BaseView callback;
    String clientId;
    String baseUrl;
    String text;
    String payload;

    /**
     * The argument order here differs from postBotPostback, which takes clientId before baseUrl;
     * doInBackground passes the fields by name, so the two orders must not be confused when
     * changing either signature.
     */
    public BotPostbackTask(Feed item, String text, String payload, String clientId, String baseUrl, BaseView callback) {
        this.item = item;
        this.text = text;
        this.payload = payload;
        this.callback = callback;
        this.clientId = clientId;
        this.baseUrl = baseUrl;
    }

    public Integer postBotPostback(final Feed item, final String text, final String payload, final String clientId, final String baseUrl) {
        // 20 is reported back as a network error in onPostExecute
        if (item.getViewTokensToken() == null) {
            return 20;
        }
        // With board id b1 and feed sequence 42 the URL is baseUrl followed by
        // /board/b1/callback/42, so baseUrl is expected without a trailing slash.
        String url = baseUrl + "/board/" + item.getBoardId() + "/callback/" + item.getFeedSequence();
        BotPostbackBody body = new BotPostbackBody();
        User user = new User();
        user.id = SessionManager.getInstance().getCurrentUser().getUserId();
        user.name = SessionManager.getInstance().getCurrentUser().getName();
        Postback postback = new Postback();
        postback.text = text;
        // A null payload is sent as an empty string, so the key is present in the JSON; Gson
        // leaves null fields out by default.
        postback.payload = payload != null ? payload : "";
        Target2 target = new Target2();
        target.id = item.getBoardId();
        target.objectType = "binder";
        Event event = new Event();
        // Milliseconds since the epoch at the moment the body is built, sent as a string.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        event.user = user;
        event.postback = postback;
        event.target = target;
        body.messageId = String.valueOf(item.getFeedSequence());
        body.binderId = item.getBoardId();
        body.messageType = "bot_postback";
        // The org id comes from the item's actor2 when it has a non-empty one. Otherwise the
        // current user's org id is used: a null actor2 gives "", which then falls back to the
        // session value.
        String orgId = item.getActor2() != null ? item.getActor2().getOrgId() : "";
        body.orgId = orgId.isEmpty() ? SessionManager.getInstance().getCurrentUser().getOrgId() : orgId;
        body.clientId = clientId;
        body.event = event;

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The proxy is applied only when a proxy config exists; otherwise OkHttp connects
        // directly. A new client is built on every postback.
        if (AppConfig.getInstance().getProxyConfig() != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppConfig.getInstance().getProxyConfig().proxy, AppConfig.getInstance().getProxyConfig().port))).proxyAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    // OkHttp calls this on a proxy authentication challenge. The config is read
                    // again here, and returning null tells OkHttp to stop retrying and hand back
                    // the challenge response.
                    if (AppConfig.getInstance().getProxyConfig() != null && !TextUtils.isEmpty(AppConfig.getInstance().getProxyConfig().name)
                            && !TextUtils.isEmpty(AppConfig.getInstance().getProxyConfig().pass)) {
                        String credential = Credentials.basic(AppConfig.getInstance().getProxyConfig().name, AppConfig.getInstance().getProxyConfig().pass);
                        return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                    } else {
                        return null;
                    }
                }
            });
        }
        OkHttpClient client = builder.build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(body));
        // The session's user id and token travel as cookies, not as fields of the JSON body.
        Request request = (new Request.Builder()).addHeader("Cookie", String.format("c_user=%1s; token=%2s;", item.getCurrentUserId(), item.getCurrentUserToken())).url(url).post(requestBody).build();
        // enqueue runs the call on OkHttp's own threads, so this method returns before any
        // response arrives.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
                // Closing the response releases its connection; the body is never read.
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }
        });

        // 0 means only that the request was queued, not that the server accepted it.
        return 0;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (callback != null) {
            callback.hideProgress();
        }
        // The Object result is the Integer from postBotPostback, unboxed here. Only 20 produces an
        // error message, and the progress indicator has already been hidden by then.
        if (((int) o) == 20) {
            if (callback != null) {
                callback.showError(AppContext.getString(R.string.IGeneral_NetworkError));
            }
        }
        super.onPostExecute(o);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return postBotPostback(item, text, payload, clientId, baseUrl);
    }

    /**
     * Request JSON. SerializedName fixes the snake_case keys Gson writes, so renaming the Java
     * fields does not change what the server receives.
     */
    static class BotPostbackBody {
        @SerializedName("client_id")
        String clientId;
        @SerializedName("message_id")
        String messageId;
        @SerializedName("binder_id")
        String binderId;
        @SerializedName("org_id")
        String orgId;
        @SerializedName("message_type")
        String messageType;
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("event")
        Event event;
    }

    /**
     * Nested under the body's event key: who acted, what was pressed and which binder it targets.
     */
    static class Event {
        @SerializedName("timestamp")
        String timestamp;
        @SerializedName("user")
        User user;
        @SerializedName("postback")
        Postback postback;
        @SerializedName("target")
        Target2 target;
    }

    static class User {
        @SerializedName("id")
        String id;
        @SerializedName("name")
        String name;
    }

    static class Postback {
        @SerializedName("text")
        String text;
        @SerializedName("payload")
        String payload;
    }

    /**
     * postBotPostback always sets objectType to binder and id to the item's board id.
     */
    static class Target2 {
        @SerializedName("id")
        String id;
        @SerializedName("object_type")
        String objectType;
    }
}
