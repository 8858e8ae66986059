/*
 * Opens a global search screen, either over all content or scoped to one binder, and routes what
 * the user picks there. OpenGlobalSearch.openBinder uses createEntityIntent for a non-null binder
 * and createSearchIntent otherwise, starts the activity and reports success to the listener. Both
 * intent builders set the static sharedEntity. It decides whether a picked result is broadcast
 * back as a scroll request or opened in a chat, and onSaveInstanceState writes it out. File and
 * feed clicks are only recorded, and openPendingChat later opens them through the binder's chat
 * controller when one of two local broadcasts arrives.
 */
package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import callback.Callback;

import app.model.BinderFile;
import app.model.Document2;
import app.model.Room;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;

import app.links.DialogUtils;

import app.user.ControllerRegistry;

import app.chat.ChatRef;
import searchmodel.SearchItem;
import searchmodel.SearchResult;

import app.chat.ChatBinderRef;
import chatsearch.FeedSearchItem;
import chat.MeetActionHandler;
import chatsearch.SearchViewImpl;

import searchview.SearchView;

import listeners.ItemClickListener;
import listeners.LoadMoreListener;

import action.OpenAction;

import base.BaseActivity;

import parcel.ParcelUtils;

public class OpenGlobalSearch extends OpenAction<UserBinder, Callback<Void>> {
    private Context context;

    public OpenGlobalSearch(Context context, Callback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void openBinder(UserBinder binder) {
        Intent intent;
        // Only the binder's board id is carried, as the object id of a new Room.
        if (binder != null) {
            Room binderVO = new Room();
            binderVO.setObjectId(binder.getBoardId());
            intent = GlobalSearchActivity.createEntityIntent(context, binderVO);
        } else {
            intent = GlobalSearchActivity.createSearchIntent(context);
        }
        context.startActivity(intent);
        // Success is reported right after startActivity, without waiting for anything from the
        // search screen.
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    public static class GlobalSearchActivity extends BaseActivity {

        /**
         * Static, so every instance shares it, and it keeps its value until the next
         * createEntityIntent or createSearchIntent call. A non-null value makes result clicks
         * broadcast and finish instead of opening a chat.
         */
        private static Room sharedEntity;

        private SearchView searchView;
        private BinderFile selectedItem;
        private SearchItem selectedSearchItem;
        private SearchResult selectedResult;

        public static Intent createEntityIntent(Context context, Room entity) {
            // Set before the intent is built. The id and object id go into a BinderObjectVO under
            // "entity", and onCreate copies all extras into the search fragment's arguments.
            sharedEntity = entity;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            EntityVO object = new BinderObjectVO();
            object.setItemId(entity.getId());
            object.setObjectId(entity.getObjectId());
            intent.putExtra("entity", ParcelUtils.wrap(object));

            return intent;
        }

        BroadcastReceiver openFileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_open_binder_file")) {
                    // Handler() binds to the receiving thread's looper, and the open runs 500 ms
                    // after the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPendingChat();
                        }
                    }, 500);
                }
            }
        };

        /*
         * On a feed-not-found event, open the pending selection right away
         */
        BroadcastReceiver feedNotFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_feed_not_found")) {
                    openPendingChat();
                }
            }
        };

        private boolean openPendingChat() {
            // No result selected, do nothing
            if (selectedResult == null) {
                return false;
            }

            // The cast requires the selected result's binder ref to be a ChatBinderRef. The
            // controller is looked up by board id under "ChatController", and a missing controller
            // returns false.
            MeetActionHandler handler = (MeetActionHandler) ControllerRegistry.instance()
                    .getController(((ChatBinderRef) selectedResult.getBinderRef()).getBinder().getBoardId(),
                            "ChatController");
            // A selected file takes precedence over a feed search item. Each is cleared once
            // opened, so one broadcast opens it only once, and true means something was opened.
            if (handler != null && selectedItem != null) {
                if (selectedItem instanceof Document2) {
                    // Concatenating with "" turns the file id into a string. Document2 files go to
                    // openDocument and other files go to openBinderFile.
                    handler.openDocument("" + selectedItem.getFileId());
                } else {
                    handler.openBinderFile("" + selectedItem.getFileId());
                }
                selectedItem = null;
                return true;
            } else if (handler != null && selectedSearchItem != null) {
                // The stored search item must be a FeedSearchItem for this cast to succeed.
                handler.openFeed("" + ((FeedSearchItem) selectedSearchItem).getFeed().getFeedId());
                selectedSearchItem = null;
                return true;
            }
            return false;
        }

        private void bindSearchListeners() {
            searchView.setLoadMoreListener(new LoadMoreListener<Long>() {
                @Override
                public void onLoadMore(Long s) {
                    // Load more is not handled here
                }
            });

            searchView.setOnSearchItemSelected(new ItemClickListener<SearchItem>() {
                @Override
                public void onItemClick(View v, SearchItem b) {
                    // Only recorded here; openPendingChat opens it after a broadcast.
                    selectedSearchItem = b;
                }
            });

            searchView.setOnBinderSelected(new ItemClickListener<UserBinder>() {
                @Override
                public void onItemClick(View v, UserBinder b) {
                    // A binder click shows an info dialog and leaves search open.
                    DialogUtils.showBinderInfo(GlobalSearchActivity.this, b);
                }
            });

            searchView.setOnChatSelected(new ItemClickListener<ChatRef>() {
                @Override
                public void onItemClick(View v, ChatRef b) {
                    // A chat click opens the chat at once through OpenChat with no callback.
                    new OpenChat(GlobalSearchActivity.this, null)
                            .openBinder(((ChatBinderRef) b).getBinder());
                }
            });

            searchView.setOnResultSelected(new ItemClickListener<SearchResult>() {
                @Override
                public void onItemClick(View v, SearchResult b) { // search result
                    // Earlier selections are cleared so that a file or feed picked before this
                    // result is not opened for it.
                    selectedItem = null; // clear selected file
                    selectedSearchItem = null;
                    selectedResult = b;
                    if (sharedEntity != null) {
                        // Broadcast the feed id and finish
                        Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                        intent.putExtra("feed_id", b.getFeedId());
                        LocalBroadcastManager.getInstance(GlobalSearchActivity.this).sendBroadcast(intent);
                        finish();
                    } else {
                        // With no shared entity, the chat opens at the result's feed and the
                        // search activity stays open underneath.
                        UserBinder userBinder = ((ChatBinderRef) b.getBinderRef()).getBinder();
                        Intent intent = OpenChat.ChatActivity.getStartIntentWithFeed(
                                GlobalSearchActivity.this, userBinder, b.getFeedId(), null);
                        startActivity(intent);
                    }
                }
            });

            searchView.setOnFileSelected(new ItemClickListener<BinderFile>() {
                @Override
                public void onItemClick(View v, BinderFile b) { // binder file
                    selectedItem = b; // represents a file
                }
            });
        }

        public static Intent createSearchIntent(Context context) {
            // Clears any entity left by an earlier call, so later result clicks open chats instead
            // of broadcasting.
            sharedEntity = null;
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            if (savedInstanceState != null) {
                // Restored from saved state: relaunch with a fresh intent
                if (savedInstanceState.containsKey("entity")) {
                    Object o = ParcelUtils.unwrap(savedInstanceState.getParcelable("entity"));
                    BinderObjectVO entityVO = (BinderObjectVO) o;
                    Intent intent = createEntityIntent(this, entityVO.toBinderObject());
                    startActivity(intent);
                } else {
                    Intent intent = createSearchIntent(this);
                    startActivity(intent);
                }
                finish();
                return;

            }
            super.setContentView(LayoutRes.activityGlobalSearch);
            // LocalBroadcastManager delivers only broadcasts sent inside this process. Both
            // receivers are unregistered in onDestroy.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_open_binder_file");
            LocalBroadcastManager.getInstance(this).registerReceiver(openFileReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("action_feed_not_found");
            LocalBroadcastManager.getInstance(this).registerReceiver(feedNotFoundReceiver, intentFilter);

            searchView = new SearchViewImpl();
            bindSearchListeners();

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(IdRes.searchContainer);
            // The fragment is created only when the container is empty. The intent's extras,
            // including "entity" from createEntityIntent, become its arguments.
            if (fragment == null) {
                Bundle bundle = new Bundle();
                Intent intent = getIntent();
                if (intent != null && intent.getExtras() != null) {
                    bundle.putAll(intent.getExtras());
                }
                fragment = searchView.createFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(IdRes.searchContainer, fragment)
                        .commit();
            }
        }

        @Override
        protected void onDestroy() {
            // The search view is destroyed and cleared before the receivers are unregistered and
            // super.onDestroy runs.
            if (searchView != null) {
                searchView.destroy();
                searchView = null;
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(openFileReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // "entity" is written only while sharedEntity is set, so on restore onCreate picks
            // entity search or plain search by whether the key is present.
            if (sharedEntity != null) {
                EntityVO object = new BinderObjectVO();
                object.setItemId(sharedEntity.getId());
                object.setObjectId(sharedEntity.getObjectId());
                outState.putParcelable("entity", ParcelUtils.wrap(object));
            }
        }
    }
}
