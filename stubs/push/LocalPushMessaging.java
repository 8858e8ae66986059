// Stand-in for the push messaging service (device token, vendor push servers).
package push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import app.api.ApiClient;
import app.protocol.ApiResponse;
import app.call.CallRecord;
import app.call.CallStatus;
import app.call.CallType;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import ui.call.CallStateManager;
import ui.call.IncomingCallActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * STAND-IN for the push messaging service, which needs a device token and the vendor's push
 * servers. Registering the device (update, when the user comes online) listens to the signed-in
 * user's call log on the service instead; a call logged there ringing for the user (the service
 * logs one when someone calls the user into a running meet) opens the ringer, as a call push would;
 * the ringing call logged canceled or no answer closes it.
 */
public class LocalPushMessaging implements PushManager {
    private final Context context;
    private ApiClient client;
    private String subscriptionId;

    public LocalPushMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void update(String token) {
        if (client != null) {
            client.unsubscribe(subscriptionId);
        }
        client = ClientFactory.getApiClient();
        String userId = client.getUserId();
        if (userId == null || userId.isEmpty()) {
            return;
        }
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.addParam("property", "call_logs");
        subscriptionId = request.getRequestId();
        client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                onCallLogChanged(userId, response);
            }
        });
        client.subscribe(request);
    }

    private void onCallLogChanged(String userId, ApiResponse response) {
        for (ResponseData log : response.getData().getList("call_logs")) {
            CallRecord ringing = CallStateManager.getInstance().getLastRingCall();
            if (ringing != null && String.valueOf(ringing.getId()).equals(log.getString("id"))
                    && (log.getLong("call_status") == CallStatus.CANCELED.getCode()
                    || log.getLong("call_status") == CallStatus.NO_ANSWER.getCode())) {
                EventBus.getDefault().post(CallStateManager.getInstance().new Callback(ringing));
            }
            if (!"ADD".equals(log.getString("operation")) || log.getLong("call_status") != CallStatus.RINGING.getCode()) {
                continue;
            }
            CallRecord call = new CallRecord(Long.parseLong(log.getString("id")), userId, null,
                    log.getString("peer_user_id"), log.getString("peer_name"), false, CallType.UC);
            call.setStatus(CallStatus.RINGING);
            new Handler(Looper.getMainLooper()).post(
                    () -> context.startActivity(IncomingCallActivity.createIntent(context, call)));
        }
    }
}
