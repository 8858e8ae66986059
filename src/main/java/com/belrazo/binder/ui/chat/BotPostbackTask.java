package com.belrazo.binder.ui.chat;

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

/**
 * Sends a bot postback for one feed from doInBackground and reports to the BaseView. The result is
 * 0 once the request is handed off.
 */
public class BotPostbackTask extends AsyncTask {
    private static final String TAG = BotPostbackTask.class.getSimpleName();
    Feed item;
    BaseView callback;
    String clientId;
    String baseUrl;
    String text;
    String payload;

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
        // For baseUrl "B", board "b1" and feed sequence 42, this gives "B/board/b1/callback/42".
        String url = baseUrl + "/board/" + item.getBoardId() + "/callback/" + item.getFeedSequence();
        BotPostbackBody body = new BotPostbackBody();
        User user = new User();
        user.id = SessionManager.getInstance().getCurrentUser().getUserId();
        user.name = SessionManager.getInstance().getCurrentUser().getName();
        Postback postback = new Postback();
        postback.text = text;
        // A null payload goes out as an empty string rather than being left out of the JSON.
        postback.payload = payload != null ? payload : "";
        Target2 target = new Target2();
        target.id = item.getBoardId();
        target.objectType = "binder";
        Event event = new Event();
        // Milliseconds since the epoch, sent as a string.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        event.user = user;
        event.postback = postback;
        event.target = target;
        body.messageId = String.valueOf(item.getFeedSequence());
        body.binderId = item.getBoardId();
        body.messageType = "bot_postback";
        // The actor's org is preferred. With no actor or an empty org id, the current user's org
        // is used.
        String orgId = item.getActor2() != null ? item.getActor2().getOrgId() : "";
        body.orgId = orgId.isEmpty() ? SessionManager.getInstance().getCurrentUser().getOrgId() : orgId;
        body.clientId = clientId;
        body.event = event;

        final op.c0_2.a_2 builder = new op.c0_2.a_2();
        // The proxy settings are read again inside the callback. The Proxy-Authorization header is
        // added only when both name and pass are non-empty.
        if (AppConfig.getInstance().getProxyConfig() != null) {
            builder.E(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppConfig.getInstance().getProxyConfig().proxy, AppConfig.getInstance().getProxyConfig().port))).F(new op.c_2() {
                @Override
                public op.f0_2 a(op.j0_2 route, op.h0_2 response) throws IOException {
                    if (AppConfig.getInstance().getProxyConfig() != null && !TextUtils.isEmpty(AppConfig.getInstance().getProxyConfig().name)
                            && !TextUtils.isEmpty(AppConfig.getInstance().getProxyConfig().pass)) {
                        String credential = op.q_2.a(AppConfig.getInstance().getProxyConfig().name, AppConfig.getInstance().getProxyConfig().pass);
                        return response.p0().h().c("Proxy-Authorization", credential).b();
                    } else {
                        return response.p0().h().b();
                    }
                }
            });
        }
        op.c0_2 client = builder.a();
        op.g0_2 requestBody = op.g0_2.d(op.a0_2.f("application/json"), new Gson().t(body));
        // The user id and token travel as the c_user and token cookies.
        op.f0_2 request = (new op.f0_2.a_2()).a("Cookie", String.format("c_user=%1s; token=%2s;", item.getCurrentUserId(), item.getCurrentUserToken())).i(url).f(requestBody).b();
        // The outcome of the request is only logged here, and onPostExecute never sees it.
        client.a(request).e0(new op.g_2() {
            @Override
            public void a(op.f_2 call, op.h0_2 response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
            }

            @Override
            public void b(op.f_2 call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }
        });

        return 0;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (callback != null) {
            callback.hideProgress();
        }
        // Progress is hidden in every case. Only 20 leads to an error message.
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
     * Serialized with Gson into the request body, so fields left null are omitted.
     */
    static class BotPostbackBody {
        @oc.c_2("client_id")
        String clientId;
        @oc.c_2("message_id")
        String messageId;
        @oc.c_2("binder_id")
        String binderId;
        @oc.c_2("org_id")
        String orgId;
        @oc.c_2("message_type")
        String messageType;
        @oc.c_2("access_token")
        String accessToken;
        @oc.c_2("event")
        Event event;
    }

    static class Event {
        @oc.c_2("timestamp")
        String timestamp;
        @oc.c_2("user")
        User user;
        @oc.c_2("postback")
        Postback postback;
        @oc.c_2("target")
        Target2 target;
    }

    static class User {
        @oc.c_2("id")
        String id;
        @oc.c_2("name")
        String name;
    }

    static class Postback {
        @oc.c_2("text")
        String text;
        @oc.c_2("payload")
        String payload;
    }

    static class Target2 {
        @oc.c_2("id")
        String id;
        @oc.c_2("object_type")
        String objectType;
    }
}
