package com.belrazo.mepwl.integration;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrazo.mepwl.meet.HandleMeetingLinkFragment;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.config.AppServices;
import app.links.GroupJoinHandler;
import app.model.BinderUpdate;
import app.model.Group2;
import app.model.OrgConfig;

/**
 * Opens a portal from its link (the app's URI scheme or a card's QR code): its sign-in page, filled
 * in; a meeting link (one with a session code) goes to HandleMeetingLinkFragment, which finishes
 * this screen once it has sent the link on; a group-join or QR link (GroupJoinHandler) naming a
 * member opens the member's business card, and one naming no member the card's invalid notice.
 */
public class MoxoSchemeActivity extends AppCompatActivity {
    private static final String EXTRA_DETECTED = "show_meeting_link_detected_dialog";

    public static void launch(String domain, OrgConfig session, String email, String externalId, String token, boolean isQrCode) {
        Context context = AppServices.getContext();
        Intent intent = OnBoardingActivity.createLoginIntentSimple(context, domain, session, email, null, false);
        intent.putExtra("external_id", externalId).putExtra("qr_token", token).putExtra("is_qr_code", isQrCode);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the link from anywhere (the Application too). fromReferrer: the link is the one the app
     * was installed from, kept for the sign-in page, which then replaces whatever was open.
     */
    public static Intent createIntent(Context context, Uri data, boolean fromReferrer) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        intent.setData(data);
        intent.addFlags(fromReferrer ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                : Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The meeting link found on a screen opened from it (the sign-in page): asks first whether to join. */
    public static void openDetectedMeetingLink(Context context, Uri link) {
        context.startActivity(createIntent(context, link, false).putExtra(EXTRA_DETECTED, true));
    }

    public static boolean isMeetingLink(Uri link) {
        return link != null && link.isHierarchical() && link.getQueryParameter("sessioncode") != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isMeetingLink(getIntent().getData())) {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(HandleMeetingLinkFragment.Companion.newInstance(
                        getIntent().getData(), getIntent().getBooleanExtra(EXTRA_DETECTED, false), false), "meeting_link").commit();
            }
            return;
        }
        final Uri uri = getIntent().getData();
        if (uri != null && GroupJoinHandler.isJoinUri(uri)) {
            new GroupJoinHandler(uri, new GroupJoinHandler.GroupJoinView() {
                @Override public void showProgress() { }
                @Override public void hideProgress() { }
                // a link that names no member of a portal: its card says the link or code is invalid
                @Override public void onLinkFailed() { onJoinBinder(uri.getHost(), null, null); }
                @Override public void onLinkUnsupported() { onLinkFailed(); }
                @Override public void onSignUpRequired(String host, Group2 group, String token) { onJoinBinder(host, token, null); }
                @Override public void onJoinRequired() {
                    // signed in, there is no portal to sign in to: the lookup found no member for the link
                    if (AppServices.isLoggedIn()) { onLinkFailed(); return; }
                    startActivity(OnBoardingActivity.createUriIntent(MoxoSchemeActivity.this, uri));
                    finish();
                }
                @Override public void onJoinBinder(String host, String token, BinderUpdate update) {
                    startActivity(OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this, host, token, update,
                            GroupJoinHandler.isQrInviteUri(uri)));
                    finish();
                }
            }).handleLink(null);
            return;
        }
        if (getIntent().getData() != null) {
            startActivity(OnBoardingActivity.createUriIntent(this, getIntent().getData()));
        }
        finish();
    }
}
