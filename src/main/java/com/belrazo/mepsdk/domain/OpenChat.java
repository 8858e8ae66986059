package com.belrazo.mepsdk.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.core.AppContext;
import app.model.UserBinder;
import app.model.UserRelation;
import app.user.BinderMapper;
import model.BinderFolder;
import parcel.ParcelUtils;

/** Opens a conversation in the chat screen (a project first goes through its own screens). */
public class OpenChat {
    private final Context context;
    private final Bundle extras;

    /** extras (may be null) go along to the chat screen. */
    public OpenChat(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
    }

    public void openBinder(UserBinder binder) {
        if (binder == null || context == null) {
            return;
        }
        Intent intent = AndroidUtils.createChatIntent(context, binder, ChatActivity.createIntent(context, binder, null));
        if (extras != null) {
            intent.putExtras(extras);
            // the chat's fragments read them from their arguments (a feed to open at ...)
            Bundle args = intent.getBundleExtra(ActivityNavigator.EXTRA_ARGS);
            if (args != null) args.putAll(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void execute(UserBinder binder) {
        openBinder(binder);
    }

    /** The chat screen: the conversation fragment for the binder its intent carries. */
    public static class ChatActivity extends MXStackActivity {
        static final String CHAT_FRAGMENT = "com.belrazo.binder.ui.conversation.BinderFragment";

        /** The title bar's back arrow leaves the conversation. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        @Override
        public boolean onSupportNavigateUp() {
            finish();
            return true;
        }

        private static Intent intent(Context context, UserBinder binder, Bundle args) {
            if (binder != null) {
                args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
            }
            return ActivityNavigator.buildIntent(context, ChatActivity.class, CHAT_FRAGMENT, args, null);
        }

        /** Opens the binder's chat; parent names the folder its new files went to. */
        public static Intent createIntent(Context context, UserBinder binder, BinderFolder parent) {
            Bundle args = new Bundle();
            if (parent != null) {
                args.putString("folder_id", parent.getId());
            }
            return intent(context, binder, args);
        }

        /** Opens the one-to-one conversation with the relation's person. */
        public static Intent getRelationStartIntent(Context context, UserRelation relation) {
            UserBinder binder = AppContext.getInstance().getChannelManager().getBinderByUserId(relation.getUserId());
            if (binder == null && !TextUtils.isEmpty(relation.getString("board_id"))) {
                binder = BinderMapper.toBinder(relation.getString("board_id"));
            }
            return intent(context, binder, new Bundle());
        }

        /** Opens the binder's chat scrolled to the feed with that sequence; type is the feed's kind. */
        public static Intent getStartIntentWithFeed(Context context, UserBinder binder, long feedSequence, String type) {
            Bundle args = new Bundle();
            args.putLong("feed_sequence", feedSequence);
            args.putString("type", type);
            return intent(context, binder, args);
        }
    }
}
