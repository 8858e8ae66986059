/*
 * Collects a name, an email and a meeting password before joining a meeting, which comes either as
 * a parceled meeting binder or as a link Uri whose "sessioncode" query parameter is the session
 * key. The Join button goes one of three ways: through loadMeetingBinder to the presenter, through
 * createWaitingUser to the JoinViewModel join state, or straight to joinMeet. The presenter
 * answers through the JoinView methods, and both onMeetingLoaded and handleJoinState can call
 * joinMeet again. The Login button fetches the SSO option for the meeting's domain, then opens
 * either an SSO login page or the account/onboarding flow with a PendingTask that carries the
 * meeting.
 */
package login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.summitven.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BrowserUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.model.OrgConfig;
import app.model.SessionParticipant;
import app.model.SsoOption;
import app.model.UserBinder;

import app.config.AppServices;
import app.config.FeatureFlags;

import app.meet.ResultCallback;

import app.links.AccountLauncher;
import app.links.MeetingPageLauncher;
import app.links.SsoViewModel;
import app.links.DialogUtils;

import app.join.JoinMeetingData;
import app.join.JoinViewModel;

import java.util.List;

import app.data.Resource;

import util.LoginUtils;

import base.BaseFragment;

import com.belrazo.binder.ui.util.ActivityNavigator;
import app.util.JoinHelper;
import app.util.LinkUtils;
import app.util.Preferences;
import app.util.BinderUtil;
import app.util.ViewModelFactory;

import cf.FeatureUtils;
import app.common.PendingTask;

import app.user.UserProvider;

import status.WaitingStatus;

import app.core.AppContext;

import core.SdkCore;

import app.resource.ResourceProvider;

import wm.LoginStatusUtils;

import parcel.ParcelUtils;

import dialog.AlertDialogBuilder;

public class InfoInputBeforeJoinMeetingFragment extends BaseFragment implements JoinView, View.OnClickListener {
    private JoinPresenter presenter;
    private TextInputLayout passwordLayout;
    private EditText passwordEdit;
    private TextInputLayout nameLayout;
    private EditText nameEdit;
    private TextInputLayout emailLayout;
    private EditText emailEdit;
    private TextView errorText;

    private JoinViewModel joinViewModel;
    private UserBinder meetingBinder;
    private Uri meetingUri;
    /**
     * Read from the arguments in onCreate; for a link-only meeting they decide whether Join checks
     * a password, creates a waiting user, or does nothing.
     */
    private boolean passwordEnabled = false;
    private boolean waitingRoomEnabled = false;
    /**
     * Set when a password meeting's binder must be reloaded with the typed password;
     * onMeetingLoaded clears it and continues into joinMeet instead of only replacing
     * meetingBinder.
     */
    private boolean pendingJoin = false;

    private SsoViewModel ssoViewModel;
    /**
     * Assigned in onViewCreated; getDomain reads "domain" from it when there is no meetingUri, so
     * getDomain works only after that point.
     */
    private Bundle arguments;
    private final static String TAG = "InfoInputBeforeJoinMeetingFragment";

    private Uri buildSsoLoginUri(String domain, String orgId, String idpId, Uri redirectUri) {
        Log.d(TAG, "buildSSOLoginUri() meetingLink={}", redirectUri);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }

        String baseUrl = domain;
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "https://" + baseUrl;
        }

        StringBuilder target = new StringBuilder(FeatureFlags.getAppLinkScheme());
        target.append(domain);
        target.append("?action=login");

        if (redirectUri != null) {
            target.append("&url=");
            // Encoded so the redirect's own "?" and "&" stay inside the url value and do not split
            // the target's query string.
            target.append(Uri.encode(redirectUri.toString()));
        }

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendPath("sp")
                .appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", target.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);

        return builder.build();
    }

    public static InfoInputBeforeJoinMeetingFragment newInstance() {
        return new InfoInputBeforeJoinMeetingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_input_before_join_meeting, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built here, before onViewCreated attaches the view. Both ViewModels are
        // scoped to this fragment.
        presenter = new JoinPresenterImpl();
        ssoViewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        joinViewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(JoinViewModel.class);
        if (getArguments() != null) {
            passwordEnabled = getArguments().getBoolean("is_meeting_password_enabled", false);
            waitingRoomEnabled = getArguments().getBoolean("is_waiting_room_enabled", false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
        presenter.cleanup();
    }

    @Override
    public void onStart() {
        super.onStart();
        // meetingBinder is set in onViewCreated, which runs first, so each start reloads the
        // meeting without a password. With pendingJoin false, onMeetingLoaded only replaces
        // meetingBinder with the fresh copy.
        if (meetingBinder != null) {
            String meetSessionKey = meetingBinder.getMeetSessionKey();
            presenter.loadMeeting(meetSessionKey, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        // For a guest, the SDK session is cleared before the screen is set up.
        if (!AppServices.isLoggedIn()) {
            var session = SdkCore.getInstance().getSession();
            session.clear();
        }
        arguments = getArguments();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        passwordEdit = view.findViewById(R.id.edit_password);
        passwordLayout = view.findViewById(R.id.input_layout_password);
        nameEdit = view.findViewById(R.id.edit_name);
        nameLayout = view.findViewById(R.id.input_layout_name);
        emailEdit = view.findViewById(R.id.edit_email);
        emailLayout = view.findViewById(R.id.input_layout_email);
        errorText = view.findViewById(R.id.tv_error);

        Button joinBtn = view.findViewById(R.id.btn_join);
        joinBtn.setOnClickListener(this);
        Button loginBtn = view.findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(this);
        Group loginGroup = view.findViewById(R.id.group_login);

        TextView titleText = view.findViewById(R.id.tv_title);
        ImageView poweredByLogo = view.findViewById(R.id.iv_powered_by_belrazo);
        poweredByLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeetingPageLauncher.open(getActivity(), false);
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the "required" error as soon as the user types a name.
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
                // Typing a password also hides the general error line, such as the locked-meeting
                // message.
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        if (getContext() != null) {
            if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
                poweredByLogo.setImageResource(R.drawable.powered_by_belrazo_white);
            }
        }
        if (arguments != null) {
            if (arguments.containsKey("meet")) {
                // The "meet" argument is a wrapped parcel of a UserBinderVO, which is converted
                // into a UserBinder.
                meetingBinder = ((UserBinderVO) ParcelUtils.unwrap(arguments.getParcelable("meet"))).toUserBinder();
            }
            if (arguments.containsKey("arg_uri")) {
                meetingUri = arguments.getParcelable("arg_uri");
            }
        }
        if (meetingBinder != null) {
            String name = meetingBinder.getName();
            if (!TextUtils.isEmpty(name)) {
                titleText.setText(name);
            }
        } else if (meetingUri != null) {
            titleText.setVisibility(View.GONE);
        }
        // This overrides the visibility chosen just above. The title is hidden whenever either
        // flag is true and shown otherwise, whatever the binder or link case set.
        titleText.setVisibility((passwordEnabled || waitingRoomEnabled) ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(passwordEnabled ? View.VISIBLE : View.GONE);
        // Logged-in users enter only the password. Name, email and the login button group are
        // hidden.
        if (AppServices.isLoggedIn()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            loginGroup.setVisibility(View.GONE);
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password_Required));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password));
        }
        // With the password field shown, the name hint drops "required" and email is marked
        // optional. Without it, the name is marked required.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.Full_name));
            emailLayout.setHint(getResources().getString(R.string.Email_Address_Optional));
        } else {
            nameLayout.setHint(getResources().getString(R.string.Full_Name_Required));
            emailLayout.setHint(getResources().getString(R.string.Email_Address));
        }
        // onCreate has always set the presenter by now. The view is attached again after
        // init(null), having already been attached at the top of this method.
        if (presenter != null) {
            presenter.init(null);
            presenter.attachView(this);
        }
        // Must run in onViewCreated or later, because observing uses getViewLifecycleOwner.
        observeJoinState();
    }

    @Override
    public void onClick(View view) {
        // With a binder, a password meeting sets pendingJoin and reloads the binder so the
        // password is checked before joinMeet, and any other meeting joins directly. With only a
        // link, passwordEnabled wins over waitingRoomEnabled. If neither flag is set, or there is
        // neither binder nor link, the click does nothing.
        if (view.getId() == R.id.btn_join) {
            if (meetingBinder != null) {
                if (DialogUtils.isPasswordMeeting(meetingBinder)) {
                    pendingJoin = true;
                    loadMeetingBinder();
                } else {
                    joinMeet(meetingBinder);
                }
            } else {
                if (meetingUri != null) {
                    if (passwordEnabled) {
                        loadMeetingBinder();
                    } else if (waitingRoomEnabled) {
                        createWaitingUser();
                    }
                }
            }
        } else if (view.getId() == R.id.btn_login) {
            // The domain is the link's host, or else the "domain" argument.
            String meetLink = this.getDomain();
            showProgress();
            ssoViewModel.fetchSsoOption(meetLink, new ResultCallback<SsoOption>() {
                @Override
                public void onSuccess(SsoOption ssoOption) {
                    // Login type 3 opens the SSO login page with the meeting link as the callback.
                    // Any other type, and a failed fetch, go to startJoinFlow with a PendingTask
                    // built from 200 and meetingUri that carries the domain and, if present, the
                    // binder.
                    if (LoginStatusUtils.getLoginType(ssoOption) == 3) {
                        Uri callbackUri = LoginUtils.getMeetingLink(arguments);
                        Uri ssoLoginUri = buildSsoLoginUri(meetLink,
                                ssoViewModel.getOrgId(),
                                ssoOption.idpId,
                                callbackUri);

                        openSsoLogin(getContext(), ssoLoginUri);
                    } else {
                        PendingTask pendingTask = new PendingTask(200, meetingUri);
                        pendingTask.setDomain(meetLink);
                        if (meetingBinder != null) {
                            pendingTask.setUserBinder(meetingBinder);
                        }
                        startJoinFlow(getContext(), meetLink, ssoViewModel.getOrganization().getOrgConfig(), pendingTask, ssoOption);
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    PendingTask pendingTask = new PendingTask(200, meetingUri);
                    pendingTask.setDomain(meetLink);
                    if (meetingBinder != null) {
                        pendingTask.setUserBinder(meetingBinder);
                    }
                    // On a failed fetch, no org config or SSO option is passed on.
                    startJoinFlow(getContext(), meetLink, null, pendingTask, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * The session key comes from the link's "sessioncode" if there is a link, and from the binder
     * otherwise. The name check here runs only when meetingBinder is set; the link path checks it
     * in loadMeetingBinder or createWaitingUser. The branches are tested in order, so an invited
     * meeting that also has a waiting room joins directly, and a private meeting that is not an
     * invite only shows a dialog.
     */
    private void joinMeet(UserBinder meet) {
        String sessionKey;
        if (meetingUri != null) {
            sessionKey = meetingUri.getQueryParameter("sessioncode");
        } else {
            sessionKey = meet.getMeetSessionKey();
        }
        String name = this.getName();
        String email = this.getEmail();
        String password = this.getPassword();
        String domain = this.getDomain();
        if (meetingBinder != null) {
            boolean itemInvalid = false;
            if (!AppServices.isLoggedIn() && TextUtils.isEmpty(name)) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getResources().getString(R.string.Required_field));
                itemInvalid = true;
            }
            if (itemInvalid) {
                return;
            }
        }
        // A guest with multi-account enabled has the meeting's domain set before joining.
        if (!AppServices.isLoggedIn() && FeatureUtils.isMultiAccountEnabled() && !TextUtils.isEmpty(domain)) {
            AppServices.setDomain(domain, UserProvider.getInstance());
        }
        boolean isInvited = DialogUtils.isInvited(meet);
        boolean isPrivateMeeting = DialogUtils.isPrivateMeeting(meet);
        boolean isPasswordMeeting = DialogUtils.isPasswordMeeting(meet);
        boolean isWaitingRoomEnabled = meet.isWaitingRoomEnabled();

        Log.d(TAG, "joinMeet, domain={}, sessionCode={}, email={}, isInvited={}, isPrivateMeeting={}, isPasswordMeeting={}, isWaitingRoomEnabled={}", domain, sessionKey, email, isInvited, isPrivateMeeting, isPasswordMeeting, isWaitingRoomEnabled);
        if (isInvited) {
            doJoinMeeting(domain, meet, sessionKey, name, email, password);
        } else if (isPrivateMeeting) {
            LoginUtils.showPrivateMeetingDialog(getContext());
        } else if (isPasswordMeeting) {
            doJoinMeeting(domain, meet, sessionKey, name, email, password);
        } else if (isWaitingRoomEnabled) {
            // With no roster entry for this user, addWaitingUser is called, and its COMPLETED join
            // state with no link comes back into joinMeet(meetingBinder), which fetches the
            // rosters again. Pending opens the waiting room, approved joins, and blocked shows a
            // dialog that finishes the activity. Any other status is not handled here.
            joinViewModel.fetchRosters(meet.getBoard().getId(), new ResultCallback<List<SessionParticipant>>() {
                @Override
                public void onSuccess(List<SessionParticipant> list) {
                    SessionParticipant myRoster = DialogUtils.findMyRoster(list);
                    Log.d(TAG, "myRoster = {}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
                    if (myRoster == null) {
                        joinViewModel.addWaitingUser(meet.getBoardId(), name, email);
                    } else if (myRoster.getWaitingUserStatus() == WaitingStatus.pending) {
                        hideProgress();
                        startWaitingRoom(meet, sessionKey);
                    } else if (myRoster.getWaitingUserStatus() == WaitingStatus.approved) {
                        doJoinMeeting(domain, meet, sessionKey, name, email, password);
                    } else if (myRoster.getWaitingUserStatus() == WaitingStatus.blocked) {
                        hideProgress();
                        DialogUtils.showBlockedDialog(getContext(), (dialog, which) ->
                                finishOnDismiss(dialog, which));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                    showJoinError(errorCode, errorMsg);
                }
            });
        } else {
            doJoinMeeting(domain, meet, sessionKey, name, email, password);
        }
    }

    /**
     * If the binder says the meeting can be joined now, JoinHelper gets the first try, and the
     * presenter joins only when JoinHelper returns false. Otherwise the entered name, email and
     * password go to MeetInfoActivity, and this activity finishes.
     */
    private void doJoinMeeting(String domain, UserBinder meet, String sessionKey, String name, String email, String password) {
        boolean hasNoStartTime = BinderUtil.hasNoStartTime(meet);
        boolean canJoinMeeting = BinderUtil.canJoinBinderMeet(meet, hasNoStartTime, true);
        Log.d(TAG, "doJoinMeeting(), canJoinMeeting={}", canJoinMeeting);
        if (canJoinMeeting) {
            boolean handled = JoinHelper.handleJoin(meet,
                    getContext(),
                    email,
                    name,
                    password,
                    sessionKey);
            if (!handled) {
                presenter.joinMeeting(email, name, password, sessionKey);
            }
            return;
        }
        JoinMeetingData data = new JoinMeetingData(sessionKey);
        data.setPassword(password);
        data.setName(name);
        data.setEmail(email);
        MeetInfoActivity.start(getActivity(), meet, data, domain);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The link's host takes priority over the "domain" argument.
     */
    private String getDomain() {
        if (meetingUri != null) {
            return meetingUri.getHost();
        }
        return arguments.getString("domain");
    }

    private void clearPasswordError() {
        if (passwordLayout.isErrorEnabled()) {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }
    }

    /**
     * Passes name and email but no password to the waiting room, then finishes this activity.
     */
    private void startWaitingRoom(UserBinder meet, String inSessionKey) {
        String name = getName();
        String email = getEmail();

        JoinMeetingData data = new JoinMeetingData(inSessionKey);
        data.setName(name);
        data.setEmail(email);
        WaitingRoomActivity.start(requireContext(), data, meet);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void handleJoinState(Resource resource) {
        Resource.Status status = resource.getStatus();
        // This state comes from createWaitingUser (a meeting link) or from addWaitingUser (the
        // meeting binder), which joinMeet reads its rosters again for.
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED && meetingUri == null) {
            joinMeet(meetingBinder);
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
            // With a link, the meeting is reloaded by its session code with no password.
            // meetingBinder is still null, so onMeetingLoaded goes on to joinMeet.
            String sessionKey = meetingUri.getQueryParameter("sessioncode");
            presenter.loadMeeting(sessionKey, null);
        } else if (status == Resource.Status.FAILED) {
            hideProgress();
            // The dialog can only be left through Dismiss, which finishes the activity.
            showInvalidLinkDialog();
        } else {
            hideProgress();
        }
    }

    /**
     * Only a guest must give a name. The email is null when it is not valid, and the result
     * arrives through the join state observer.
     */
    private void createWaitingUser() {
        Log.d(TAG, "createWaitingUser()");

        String sessionKey = meetingUri.getQueryParameter("sessioncode");
        String name = getName();
        String email = getEmail();

        boolean itemInvalid = false;
        if (!AppServices.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
            itemInvalid = true;
        }
        if (itemInvalid) {
            return;
        }
        joinViewModel.createWaitingUser(sessionKey, name, email, null);
    }

    /**
     * A password is required only when the passwordEnabled argument is true. On the binder path
     * with that flag false, an empty password is sent as it is. The loaded meeting or an error
     * comes back through onMeetingLoaded or onJoinError.
     */
    private void loadMeetingBinder() {
        Log.d(TAG, "loadMeetingBinder()");

        String sessionKey;
        if (meetingUri != null) {
            sessionKey = meetingUri.getQueryParameter("sessioncode");
        } else {
            sessionKey = (meetingBinder != null) ? meetingBinder.getMeetSessionKey() : null;
        }
        String name = this.getName();
        String password = this.getPassword();

        boolean itemInvalid = false;
        if (passwordEnabled && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.Required_field));
            itemInvalid = true;
        }
        if (!AppServices.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
            itemInvalid = true;
        }
        if (!itemInvalid) {
            presenter.loadMeeting(sessionKey, password);
        }
    }

    /**
     * Dialog listener that ignores its arguments and finishes the activity, as does
     * finishOnDismiss.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void finishOnDismiss(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onMeetingLoaded(UserBinder meet) {
        hideProgress();
        errorText.setVisibility(View.GONE);
        clearPasswordError();
        if (pendingJoin) {
            pendingJoin = false;
            joinMeet(meet);
        } else if (meetingBinder != null) {
            meetingBinder = meet;
        } else if (meetingUri != null) {
            joinMeet(meet);
        }
    }

    @Override
    public void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void showJoinError(int errorCode, String errorMsg) {
        String message = null;
        // Code 106 shows the meeting-ended message, and any other code shows the generic
        // check-the-ID message. In both cases, OK finishes the activity.
        if (errorCode == 106) {
            message = AppContext.getString(R.string.Meet_ended);
        } else {
            message = AppContext.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setMessage(message)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void showParticipantLimitError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // OK has no listener, so it only dismisses the dialog and the user stays on this screen.
        builder.setMessage(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo)
                .setPositiveButton(R.string.OK, null);
        builder.show();
    }

    @Override
    public void onJoinError(int errorCode) {
        hideProgress();
        // 60050 shows the locked message. Every other code is treated as a wrong password.
        if (errorCode == 60050) {
            showMeetingLocked();
        } else {
            showWrongPassword();
        }
    }

    @Override
    public void showMeetingLocked() {
        // Locked uses the error line and clears the password field error; wrong password does the
        // reverse, so the two never show together.
        clearPasswordError();
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.This_meeting_has_been_lock_please_try_later);
    }

    @Override
    public void showWrongPassword() {
        errorText.setVisibility(View.GONE);
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.Incorrect_meeting_password));
    }

    private void showInvalidLinkDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setMessage(R.string.This_meeting_link_is_invalid)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, (dlg, which) -> {
                    dismissAndFinish(dlg, which);
                });
        builder.show();
    }

    private void observeJoinState() {
        joinViewModel.getJoinState().observe(getViewLifecycleOwner(), resource -> {
            handleJoinState(resource);
        });
    }

    private void startJoinFlow(Context context, String link, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // Only a logged-in user with multi-account enabled goes to the account launcher; everyone
        // else goes through onboarding.
        if (FeatureUtils.isMultiAccountEnabled() && AppServices.isLoggedIn()) {
            AccountLauncher.launch(context, link, orgConfig, pendingTask, ssoOption);
        } else {
            startOnBoarding(context, link, orgConfig, pendingTask, ssoOption);
        }
    }

    private void startOnBoarding(Context context, String link, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // Finishes any open onboarding activities before starting a new login one. The pending
        // task rides along as the "pending_task" extra.
        ActivityNavigator.getInstance().finishActivities(OnBoardingActivity.class);
        Intent intent = OnBoardingActivity.createLoginIntent(context, link, orgConfig, null, null, false, true, ssoOption, false);
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        context.startActivity(intent);
    }

    private void openSsoLogin(Context context, Uri ssoLoginUri) {
        if (ssoLoginUri == null) {
            return;
        }
        // Saves the SSO URL under "key_sso_login_url" before opening it. A resource flag chooses
        // between the embedded web activity and the external browser.
        Preferences.putString(context, "key_sso_login_url", ssoLoginUri.toString());
        if (ResourceProvider.getInstance().getBoolean(R.bool.sso_using_embed)) {
            SSOWebActivity.Companion.start(context, ssoLoginUri);
        } else {
            BrowserUtils.openUrl(context, ssoLoginUri);
        }
    }

    private String getName() {
        return nameEdit.getText().toString().trim();
    }

    private String getEmail() {
        // Returns null for text that LinkUtils rejects as an email, including empty text, so
        // callers pass null rather than an empty string.
        String email = null;
        if (LinkUtils.isValidEmail(emailEdit.getText().toString().trim())) {
            email = emailEdit.getText().toString().trim();
        }
        return email;
    }

    private String getPassword() {
        // Trimmed, so a password of only spaces counts as empty in loadMeetingBinder.
        return passwordEdit.getText().toString().trim();
    }

}
