/*
 * Shows a meet's info screen and shares an invitation to it. onViewCreated sets up the toolbar,
 * titled with the session name, and fills in the owner, the formatted meet id and the meet url
 * from LiveMeetManager. If there is no meet object, it closes the activity instead. The status row
 * shows a restriction notice, or the password, or is hidden. Tapping the info button fetches
 * dial-in numbers, falling back to LiveMeetManager's stored numbers, and showMeetInfo builds the
 * invite text from them and hands it to TextSharer.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import account.AccountContext;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.links.DialogUtils;

import app.meet.ResultCallback;

import app.model.Room;
import app.model.SigneeInfo;

import app.util.BinderUtil;
import app.util.UserNameUtil;

import app.core.AppContext;

import share.TextSharer;

import app.text.StringUtil;

import java.util.Iterator;
import java.util.List;

import base.BaseFragment;

public class MeetInfoFragment extends BaseFragment implements View.OnClickListener {
    private TextView titleView;
    private TextView roleView;
    private TextView nameView;
    private TextView statusView;
    private TextView detailView;
    private LinearLayout statusContainer;
    private ImageView infoButton;
    private Toolbar toolbar;
    /**
     * The meet from LiveMeetManager, read in onViewCreated; when it is null there, the fragment
     * finishes its activity.
     */
    private Room meeting;
    private ConstraintLayout contentLayout;

    public MeetInfoFragment() {
    }

    private void updateStatusText() {
        // Restriction is checked first, so a restricted meet that also has a password shows the
        // restricted notice and not its password.
        if (DialogUtils.isRestricted(this.meeting)) {
            statusContainer.setVisibility(View.VISIBLE);
            statusView.setText(getResources().getString(StringRes.meet_restricted_label));
            detailView.setText(getResources().getString(StringRes.meet_restricted_detail));
        } else if (DialogUtils.hasPassword(this.meeting)) {
            statusContainer.setVisibility(View.VISIBLE);
            statusView.setText(getResources().getString(StringRes.meet_password_label));
            detailView.setText(this.meeting.getPassword());
        } else {
            // GONE rather than INVISIBLE, so the row takes no space when there is nothing to show.
            statusContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Takes the first SigneeInfo marked default as the dial-in number. It then builds one of four
     * invite texts, depending on whether such a number exists and whether the meet needs a
     * password.
     */
    private void showMeetInfo(List<SigneeInfo> signeeInfoList) {
        String title = null;
        String sharedContent = LiveMeetManager.getInstance().getMeetUrl();
        SigneeInfo signeeInfo = null;
        if (signeeInfoList != null) {
            Iterator<SigneeInfo> iterator = signeeInfoList.iterator();

            while (iterator.hasNext()) {
                SigneeInfo info = iterator.next();
                if (info.isDefault()) {
                    signeeInfo = info;
                    break;
                }
            }
        }

        // A password counts only when the meet is protected and the password is non-empty; a null
        // meet counts as having no password.
        boolean isMeetRequiresPassword = this.meeting != null && this.meeting.isAnyPasswordProtected() && !StringUtil.isEmpty(this.meeting.getPassword());
        // Worked cases: with a number and a password, the full template gets url, password, meet
        // id, the label and number joined by a space, and the configured dial-in suffix. With only
        // a password, the template gets password then url. With only a number, the password is
        // dropped. With neither, the bare meet url is shared.
        if (signeeInfo != null && isMeetRequiresPassword) {
            title = String.format(AppContext.getString(StringRes.meet_invite_with_password_and_dial_in), LiveMeetManager.getInstance().getMeetUrl(), this.meeting.getPassword(), LiveMeetManager.getInstance().getMeetId(), signeeInfo.getLabel() + " " + signeeInfo.getNumber(), AppContext.getConfig().getDialInSuffix());
        } else if (signeeInfo == null && isMeetRequiresPassword) {
            title = String.format(AppContext.getString(StringRes.meet_invite_with_password), this.meeting.getPassword(), LiveMeetManager.getInstance().getMeetUrl());
        } else if (signeeInfo != null && !isMeetRequiresPassword) {
            title = String.format(AppContext.getString(StringRes.meet_invite_with_dial_in), LiveMeetManager.getInstance().getMeetUrl(), LiveMeetManager.getInstance().getMeetId(), signeeInfo.getLabel() + " " + signeeInfo.getNumber(), AppContext.getConfig().getDialInSuffix());
        } else {
            // Falls back to the meet url; if that is empty, the check below shares nothing.
            title = sharedContent;
        }

        if (!android.text.TextUtils.isEmpty(title)) {
            TextSharer.shareText(title);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes the whole activity, not just this fragment.
        if (menuItem.getItemId() == android.R.id.home) {
            requireActivity().finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) this.requireActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ResourceIds.action_bar_home_icon);
                // Needed so that onOptionsItemSelected receives taps on the up arrow.
                this.setHasOptionsMenu(true);
                actionBar.setTitle(LiveMeetManager.getInstance().getSessionName());
            }
        }

        this.titleView = view.findViewById(IdRes.meet_title_text);
        this.nameView = view.findViewById(IdRes.meet_id_text);
        this.statusView = view.findViewById(IdRes.meet_status_label);
        this.detailView = view.findViewById(IdRes.meet_status_detail);
        this.contentLayout = view.findViewById(IdRes.meet_info_layout);
        // The details block is shown only when the current user's org enables meet info; the rest
        // of the setup runs either way.
        this.contentLayout.setVisibility(AccountContext.getInstance().getCurrentUser().getOrg().isMeetInfoEnabled() ? View.VISIBLE : View.GONE);
        this.roleView = view.findViewById(IdRes.meet_url_text);
        this.statusContainer = view.findViewById(IdRes.meet_status_container);
        this.infoButton = view.findViewById(IdRes.meet_info_button);
        this.infoButton.setOnClickListener(this);
        // The meet id text goes through BinderUtil.formatPhoneNumber before it is displayed.
        this.nameView.setText(BinderUtil.formatPhoneNumber(LiveMeetManager.getInstance().getMeetId()));
        this.meeting = LiveMeetManager.getInstance().getBinderObject();
        if (this.meeting == null) {
            this.requireActivity().finish();
        } else {
            this.titleView.setText(UserNameUtil.getDisplayName(this.meeting.getOwner()));
            this.updateStatusText();
            this.roleView.setText(LiveMeetManager.getInstance().getMeetUrl());
        }

    }

    @Override
    public void onClick(View v) {
        // Fetches dial-in numbers for the meet id on each tap. A null or empty list, or an error,
        // falls back to LiveMeetManager.getTelephoneNumbers, so showMeetInfo is called on every
        // outcome.
        LiveMeetManager.getInstance().getMeetTelConf2(LiveMeetManager.getInstance().getMeetId(), new ResultCallback<List<SigneeInfo>>() {
            @Override
            public void onSuccess(List<SigneeInfo> signeeInfoList) {
                if (signeeInfoList != null && signeeInfoList.size() > 0) {
                    MeetInfoFragment.this.showMeetInfo(signeeInfoList);
                } else {
                    MeetInfoFragment.this.showMeetInfo(LiveMeetManager.getInstance().getTelephoneNumbers());
                }

            }

            @Override
            public void onError3(int errCode, String errMsg) {
                MeetInfoFragment.this.showMeetInfo(LiveMeetManager.getInstance().getTelephoneNumbers());
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is stored in BaseFragment's rootView as well as returned.
        return rootView = inflater.inflate(LayoutRes.meet_info_fragment, container, false);
    }
}
