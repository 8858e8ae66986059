package com.belrazo.mepsdk.social;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseActivity;
import broadcast.BroadcastManager;

import app.config.AppServices;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.ClientFactory;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.model.UserRelation;
import app.util.UserNameUtil;

/**
 * Starts a conversation with a client over a social connection (CREATE_SOCIAL_CONNECTION): the
 * client's name and email, filled in from the invite screen when it sends them; the connection's
 * conversation opens when it is made and the new-chat screens close.
 */
public class CreateSocialChannelActivity extends BaseActivity {
    private EditText nameView;
    private EditText emailView;
    private Button createButton;
    private TextView errorView;

    /** A blank form, or one for an existing contact. */
    public static Intent createIntent(Context context, UserRelation relation, boolean openProfile) {
        String name = relation != null ? relation.getDisplayName() : null;
        return newIntent(context, name, relation != null ? relation.getFirstName() : null,
                relation != null ? relation.getLastName() : null, relation != null ? relation.getEmail() : null,
                null, relation != null ? relation.getUserId() : null, openProfile);
    }

    public static Intent newIntent(Context context, String name, String firstName, String lastName, String email,
                                   String contactKey, String socialId, boolean openProfile) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("name", name);
        intent.putExtra("first_name", firstName);
        intent.putExtra("last_name", lastName);
        intent.putExtra("email", email);
        intent.putExtra("contact_key", contactKey);
        intent.putExtra("social_id", socialId);
        intent.putExtra("open_profile", openProfile);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.d6_activity_social_channel);
        nameView = findViewById(IdRes.d6_social_name);
        emailView = findViewById(IdRes.d6_social_email);
        createButton = findViewById(IdRes.d6_social_create);
        errorView = findViewById(IdRes.d6_social_error);
        nameView.setText(getIntent().getStringExtra("name"));
        emailView.setText(getIntent().getStringExtra("email"));
        createButton.setOnClickListener(v -> create());
    }

    private void create() {
        String name = nameView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        String contactKey = getIntent().getStringExtra("contact_key");
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(contactKey)) {
            showFailure(getString(StringRes.d6_social_email_needed));
            return;
        }
        String first = getIntent().getStringExtra("first_name");
        String last = getIntent().getStringExtra("last_name");
        createButton.setEnabled(false);
        RelationInteractorImpl relations = new RelationInteractorImpl();
        relations.init(ClientFactory.getApiClient(), null);
        relations.createSocialConnectionWithDetails(email, name,
                first != null ? first : UserNameUtil.getFirstName(name), last != null ? last : UserNameUtil.getLastName(name),
                contactKey, getIntent().getStringExtra("social_id"), 0, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String boardId) {
                        BroadcastManager.getInstance(CreateSocialChannelActivity.this).sendBroadcast(new Intent("action_close_activity"));
                        if (!getIntent().getBooleanExtra("open_profile", false) && boardId != null) {
                            AppServices.openBinderById(boardId, 0L, null);
                        }
                        finish();
                    }

                    @Override
                    public void onError3(int code, String message) {
                        createButton.setEnabled(true);
                        showFailure(getString(StringRes.d6_invite_failed, message != null ? message : String.valueOf(code)));
                    }
                });
    }

    private void showFailure(String text) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(text);
    }
}
