/*
 * Resolves group-join deep links and invite tokens into a board to open, and builds and recognises
 * the link forms it accepts. As a LinkHandler it takes a link when isJoinUri passes; handleLink
 * then shows progress and looks up the group by the link's host, handing off to HostLookupCallback
 * and then MemberLookupCallback, which report back through the GroupJoinView held here. The static
 * joinByToken path needs no view: it resolves a token to a BinderUpdate, finds or joins the
 * matching binder, and reports the board id through a GroupJoinCallback. The URL builders and
 * dialog helpers are static and share no state.
 */
package app.links;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import cf.FeatureUtils;
import links.LinkHandler;

import app.AppGlobals;
import app.core.ClientFactory;

import app.model.Account2;
import app.model.BinderUpdate;
import app.model.Group2;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import app.meet.OrgMemberInteractor;
import app.meet.OrgMemberManager;
import app.model.MembershipManager;
import app.meet.RelationInteractor;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserBinderInteractorImpl;

import app.config.LinkCallbacks;
import app.config.StringRes;

import app.core.AppContext;
import app.core.ChannelManager;

import app.flow2.ChatSearchRequest;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public final class GroupJoinHandler extends LinkHandler {
    /**
     * Package-visible so MemberLookupCallback logs under the same tag.
     */
    static final String TAG = "i";

    /**
     * The link itself is kept by the superclass and read back as uri by this class and both lookup
     * callbacks.
     */
    public GroupJoinHandler(@NonNull Uri uri, @NonNull GroupJoinView view) {
        super(uri);

        this.view = view;
    }

    /**
     * Read directly by HostLookupCallback and MemberLookupCallback, which hide the progress shown
     * by handleLink and report the outcome here.
     */
    final GroupJoinView view;

    /**
     * Starts an asynchronous join for an invite token. cb may be null, in which case the join
     * still runs but nothing is reported. Otherwise onStart fires at once, and each reported
     * outcome is onStop followed by one of onSuccess, onFailure or onAlreadyJoined.
     */
    public static void joinByToken(String token, GroupJoinCallback cb) {
        OrgMemberInteractor mm = new OrgMemberManager();
        if (cb != null) {
            cb.onStart();
        }
        // Host is passed as null, so only the token identifies what to join.
        mm.createUser(null, token, new ResultCallback<BinderUpdate>() {

            @Override
            public void onSuccess(BinderUpdate binderUpdate) {
                Account2 currentAccount = SessionManager.getInstance().getAccount();

                // No BinderUpdate means the token resolved to nothing, reported as status 100.
                if (binderUpdate == null) {
                    if (cb != null) {
                        cb.onStop();
                        cb.onFailure(100);
                    }
                } else if (binderUpdate.isMember()) {
                    if (cb != null) {
                        cb.onStop();
                        cb.onAlreadyJoined();
                    }
                } else if (SessionManager.getInstance().getAccount().isStandardUser()) {
                    joinOrCreateBinder(binderUpdate, currentAccount);

                } else {
                    handleBinderUpdate(binderUpdate);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (cb != null) {
                    cb.onStop();
                    // Example: a server code 3000 becomes status 200; any other code, such as 404,
                    // becomes 100. The same mapping is repeated in each error handler below.
                    int errCode = errorCode == 3000 ? 200 : 100;
                    cb.onFailure(errCode);
                }
            }


            // Finds the relation for the update's binder id, first from the relation manager and,
            // when absent, by asking the server with the original token; either way the relation
            // continues to handleRelation.
            private void handleBinderUpdate(BinderUpdate binderUpdate) {
                UserRelation relation = AppContext.getInstance().getRelationManager().getRelation(binderUpdate.getBinderId());

                if (relation != null) {
                    handleRelation(relation);
                    return;
                }

                RelationInteractor interactor = new RelationInteractorImpl();
                interactor.setHandler(ClientFactory.getContext(), null);
                interactor.fetchMentionEntry(token, new ResultCallback<Map.Entry<UserRelation, String>>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        if (cb != null) {
                            cb.onStop();
                            int errCode = errorCode == 3000 ? 200 : 100;
                            cb.onFailure(errCode);
                        }
                    }

                    @Override
                    public void onSuccess(Map.Entry<UserRelation, String> entry) {
                        handleRelation(entry.getKey());
                    }
                });
            }

            // Turns a relation into a board id. A binder already held locally wins and no request
            // is made: getBinderByUserId is tried first, then getBinderById, both with the
            // relation's user id. Otherwise fetchMentionKey is asked for the board id using the
            // current membership id.
            private void handleRelation(UserRelation relation) {
                final ChannelManager cm = AppContext.getInstance().getChannelManager();
                UserBinder binder = cm.getBinderByUserId(relation.getUserId());
                if (binder == null) {
                    binder = cm.getBinderById(relation.getUserId());
                }

                if (binder != null) {

                    if (cb != null) {
                        cb.onStop();
                        cb.onSuccess(binder.getBoardId());
                    }
                    // Returning here keeps the remote fetch below from reporting a second result.
                    return;
                }

                RelationInteractor interactor = new RelationInteractorImpl();
                interactor.setHandler(ClientFactory.getContext(), null);
                interactor.fetchMentionKey(relation, MembershipManager.getMembershipId(), false, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String boardId) {
                        if (cb != null) {
                            cb.onStop();
                            cb.onSuccess(boardId);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        if (cb != null) {
                            cb.onStop();
                            int errCode = errorCode == 3000 ? 200 : 100;
                            cb.onFailure(errCode);
                        }
                    }
                });
            }

            // For standard users: reuses a binder already held locally under the update's binder
            // id. Otherwise it asks joinBinder for the chat whose user list is that binder id plus
            // the current user's id, and reports the resulting board id.
            private void joinOrCreateBinder(BinderUpdate binderUpdate, User currentAccount) {
                final ChannelManager channelManager = AppContext.getInstance().getChannelManager();
                UserBinder binder = channelManager.getBinderById(binderUpdate.getBinderId());

                if (binder != null) {
                    if (cb != null) {
                        cb.onStop();
                        cb.onSuccess(binder.getBoardId());
                    }

                } else {
                    ChatSearchRequest request = new ChatSearchRequest();
                    request.setUserIds(Arrays.asList(binderUpdate.getBinderId(), currentAccount.getUserId()));

                    UserBinderInteractorImpl interactor = new UserBinderInteractorImpl();
                    interactor.joinBinder(request, false, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            if (cb != null) {
                                cb.onStop();
                                cb.onSuccess(binder.getBoardId());
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            if (cb != null) {
                                cb.onStop();
                                int errCode = errorCode == 3000 ? 200 : 100;
                                cb.onFailure(errCode);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * <p>Build the normal invite url with token</p>
     *
     * @param token     The invite token
     * @param universal If <tt>true</tt>, we will build universal link, otherwise normal schema link
     * @return The invite url
     */
    public static String buildInviteUrl(String token, boolean universal) {
        // Uses the environment base URL and the token as given. The universal form adds a
        // /universal path prefix and universal=true, and isGroupJoinPath strips that prefix.
        // Example: token abc with universal false gives the base URL followed by
        // /groupjoin?action=invite&token=abc.
        String pattern = universal ? "%s/universal/groupjoin?action=invite&token=%s&universal=true"
                : "%s/groupjoin?action=invite&token=%s";
        return String.format(Locale.getDefault(), pattern, AppGlobals.getInstance().getSettings()
                .getEnvironment().getBaseUrl(), token);
    }

    /**
     * <p>Build the QR invite url with token.</p>
     *
     * @param token     The group invite token.
     * @param universal If <tt>true</tt>, we will build universal link, otherwise normal schema link
     * @return The QR invite url.
     */
    public static String buildQrInviteUrl(String token, boolean universal) {
        // Same shape as buildInviteUrl but with action=qr_invite, which isQrInviteUri and
        // isJoinUri recognise.
        String pattern = universal ? "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true"
                : "%s/groupjoin?action=qr_invite&token=%s";
        return String.format(Locale.getDefault(), pattern, AppGlobals.getInstance().getSettings()
                .getEnvironment().getBaseUrl(), token);
    }

    /**
     * <p>Build the remove invite url with token.</p>
     *
     * @param token     The invite token
     * @param universal If <tt>true</tt>, we will build universal link, otherwise normal schema link
     * @return The remove invite url
     */
    public static String buildRemoveInviteUrl(String token, boolean universal) {
        // action=rm_invite is recognised by isRemoveInviteUri. MemberLookupCallback handles such
        // links differently when no membership is found or the lookup fails.
        String pattern = universal ? "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true"
                : "%s/groupjoin?action=rm_invite&token=%s";
        return String.format(Locale.getDefault(), pattern, AppGlobals.getInstance().getSettings()
                .getEnvironment().getBaseUrl(), token);
    }

    /**
     * Delegates to the listener registered with LinkCallbacks; if none is registered, nothing
     * happens.
     */
    public static void openUri(Context context, Uri uri) {
        LinkCallbacks.UriListener listener = LinkCallbacks.getUriListener();
        if (listener != null) {
            listener.onOpenUri(uri);
        }

    }

    /**
     * <p>Is this a group join link? If uri path is <tt>/groupjoin</tt> or
     * <tt>/universal/groupjoin</tt>
     *
     * @param uri The deep link
     * @return <tt>true</tt> if uri path is <tt>/groupjoin</tt> or
     * <tt>/universal/groupjoin</tt> <tt>false</tt> otherwise
     */
    public static boolean isGroupJoinPath(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Only the path is checked, not the action or token. Examples: "/universal/groupjoin"
        // loses its prefix and matches; "/GroupJoin" matches because case is ignored; "/universal"
        // alone leaves an empty path and fails, as does a null or empty path.
        if (path.startsWith("/universal")) {
            path = path.substring("/universal".length());
        }

        if (!"/groupjoin".equalsIgnoreCase(path)) {
            Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
            return false;
        }

        return true;
    }

    /**
     * A missing action yields false, since equalsIgnoreCase with a null argument returns false.
     */
    public static boolean isQrInviteUri(Uri uri) {
        String action = uri.getQueryParameter("action");
        return "qr_invite".equalsIgnoreCase(action);
    }

    public static boolean isRemoveInviteUri(Uri uri) {
        String action = uri.getQueryParameter("action");
        return "rm_invite".equalsIgnoreCase(action);
    }

    /**
     * A join link needs a recognised action (invite, qr_invite or rm_invite, in any case) and a
     * non-empty token. The path and host are not checked here.
     */
    public static boolean isJoinUri(Uri uri) {
        String action = uri.getQueryParameter("action");
        if (!"qr_invite".equalsIgnoreCase(action) && !"invite".equalsIgnoreCase(action) && !"rm_invite".equalsIgnoreCase(action)) {
            return false;
        }

        String token = uri.getQueryParameter("token");
        if (TextUtils.isEmpty(token)) {
            return false;
        }

        return true;
    }

    /**
     * isClosed picks the closed-group title and message, otherwise the join-failed pair. The
     * dialog has one positive button wired to listener.
     */
    public static void showJoinErrorDialog(Context mContext, boolean isClosed, MXAlertDialog.ButtonListener listener) {
        String title = mContext.getResources().getString(isClosed ? StringRes.group_closed_title : StringRes.group_join_failed_title);
        String message = mContext.getResources().getString(isClosed ? StringRes.group_closed_message : StringRes.group_join_failed_message);
        MXAlertDialog.showAlertDialog(mContext, title, message, StringRes.positive_button, listener);
    }

    public static void showSignInDialog(Context mContext, DialogInterface.OnClickListener l) {
        String brandName = AppContext.getInstance().getUserBinderInteractor().getCurrentGroup().getOrgBrandName();


        // The branded message is used only in non-client builds when the current group has a
        // non-empty brand name; client builds get the plain sign-in message.
        String message = !FeatureUtils.isClientBuild() && !TextUtils.isEmpty(brandName) ? mContext.getResources().getString(StringRes.sign_in_message_with_brand, brandName)
                : mContext.getResources().getString(StringRes.sign_in_message);
        AndroidUtils.showSimpleDialog(mContext,
                mContext.getResources().getString(StringRes.sign_in_title),
                message,
                StringRes.positive_button,
                l, 0, null);
    }

    @Override
    public boolean matchesLink() {
        return isJoinUri(uri);
    }

    @Override
    public void handleLink(Group2 currentGroup) {
        final String token = uri.getQueryParameter("token");

        // Progress stays shown through both lookups until a callback's result handler hides it.
        view.showProgress();
        final String host = uri.getHost();
        // The link's host is passed to getBinderByName as the group name; host and token travel on
        // with HostLookupCallback.
        AppContext.getInstance().getUserBinderInteractor().getBinderByName(host, new HostLookupCallback(this, host, token));
    }

    public static void showJoinConfirmDialog(Context context, DialogInterface.OnClickListener l) {
        // Reuses the closed-group title and message, with a single positive button.
        int title = StringRes.group_closed_title;
        int message = StringRes.group_closed_message;
        AndroidUtils.showDialog(context, title, message, StringRes.positive_button, l, 0, null, false);
    }


    /**
     * The UI callback
     */
    public static interface GroupJoinView extends View {

        /**
         * <p> Sign up required.</p>
         */
        void onSignUpRequired(@NonNull String host, @Nullable Group2 group, @Nullable String token);

        /**
         * <p>Join or Sign up required.</p>
         */
        void onJoinRequired();

        /**
         * <p>Join binder.</p>
         */
        void onJoinBinder(@Nullable String host, @Nullable String token, @Nullable BinderUpdate binderUpdate);
    }

    /**
     * Used by joinByToken: onStart once when the request begins, then onStop just before the final
     * result. onFailure receives 200 for server code 3000 and 100 otherwise.
     */
    public interface GroupJoinCallback {
        void onSuccess(String boardId);

        void onFailure(int status);

        void onStart();

        void onStop();

        void onAlreadyJoined();
    }


}
