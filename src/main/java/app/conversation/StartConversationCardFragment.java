/*
 * Shows a card about one user relation and lets the user start a conversation with it. onCreate
 * unwraps the relation from the arguments and binds it to a new presenter. onViewCreated fills the
 * cover, name, info and subtitle views and attaches itself as the presenter's view. The start
 * button, throttled to one click per second, asks the presenter to create the conversation. The
 * presenter answers through showChatUnavailable or postConversationEvent; the view is detached in
 * onDestroyView and the presenter stopped in onDestroy.
 */
package app.conversation;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.events.ConversationEvent;
import app.links.FeatureChecks;
import app.model.UserBinder;
import app.model.UserRelation;
import mvp.MvpFragment;
import app.util.UserNameUtil;

import org.greenrobot.eventbus.EventBus;

import org.parceler.Parcels;

public class StartConversationCardFragment extends MvpFragment<StartConversationCardPresenter>
        implements StartConversationCardView {

    private MXCoverView coverView;
    private TextView nameView;
    private TextView subtitleView;
    private TextView infoView;
    private Button startButton;
    private UserRelation userRelation;
    private StartConversationCardPresenter presenter;

    /**
     * Holds the time of the last accepted click in elapsedRealtime milliseconds. Starting at 0
     * lets the first click through once elapsedRealtime reaches 1000.
     */
    private long lastClickTime = 0;

    public StartConversationCardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; without the key, userRelation stays null and the presenter is
        // bound to null.
        if (getArguments().containsKey("UserRelationVO")) {
            UserRelationVO vo = (UserRelationVO) Parcels.unwrap(getArguments().getParcelable("UserRelationVO"));
            userRelation = vo.toUserRelation();
        }
        presenter = new StartConversationCardPresenter();
        presenter.bindChat(userRelation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in the inherited rootView field as well as returned.
        rootView = inflater.inflate(LayoutRes.start_conversation_card, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = view.findViewById(IdRes.cover_view);
        nameView = view.findViewById(IdRes.name_text);
        subtitleView = view.findViewById(IdRes.subtitle_text);
        infoView = view.findViewById(IdRes.info_text);

        startButton = view.findViewById(IdRes.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartClick(v);
            }
        });

        CoverViewHelper.loadItemCover(coverView, userRelation, false);

        String name = UserNameUtil.getShortName(userRelation);
        nameView.setText(name);

        // userName holds the organization's name, which fills two format slots after the
        // relation's short name.
        String userName = AppContext.getInstance().getOrgInteractor()
                .getOrg()
                .getName();
        infoView.setText(this.getString(StringRes.start_conversation_info, name, userName, userName));

        String details = FeatureChecks.getSubtitle(userRelation);
        subtitleView.setText(details);
        // An empty subtitle is hidden rather than left as a blank line.
        subtitleView.setVisibility(TextUtils.isEmpty(details) ? View.GONE : View.VISIBLE);

        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detached before the view goes, so results arriving later find no view and are dropped.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stopping releases the card service, so any later start click does nothing.
        presenter.stop();
        super.onDestroy();
    }

    @Override
    public void showChatUnavailable() {
        // The OK button only dismisses the alert; nothing else follows.
        MXAlertDialog.showAlert(getSafeContext(),
                getString(StringRes.error_title),
                getString(StringRes.chat_unavailable_message)
                , StringRes.ok, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onPositiveClick() {

                    }
                });
    }

    @Override
    public void postConversationEvent(UserBinder binder) {
        // Posts the binder on the default EventBus as a ConversationEvent for its subscribers.
        EventBus.getDefault().post(new ConversationEvent(binder));
    }

    private void onStartClick(View v) {
        long currTickTime = SystemClock.elapsedRealtime();
        // no more then 1 click action per second
        if (currTickTime - lastClickTime >= 1000) {
            lastClickTime = currTickTime;
            presenter.createCard(userRelation);
        }
    }

}
