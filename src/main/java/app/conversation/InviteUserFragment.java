/*
 * Screen for sending a member an invitation by email or by SMS. onCreate picks a presenter from
 * the parcelled arguments, and onViewCreated finds the header and container views and then
 * attaches it. The presenter later calls showMemberInfo, which fills the name and time rows and
 * builds one or two channel options. Each option is a separately inflated layout with a radio
 * button and either the member's known value or an input field. Its handlers keep a single radio
 * checked and record emailSelected, emailValue and phoneValue, which the save menu item hands to
 * the presenter. Presenter callbacks then show a duplicate error or an error dialog, or finish the
 * activity with a result.
 */
package app.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.model.BinderUpdate;
import app.model.Room;
import app.model.UserBinder;
import app.model.UserRelation;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.meet.SessionManager;

import app.links.FeatureChecks;
import app.links.PhoneNumberChecker;

import app.core.AppContext;
import core.BinderUtils;

import dialog.AlertDialogBuilder;

import phone.PhoneNumber;

import app.text.StringUtil;

import parcel.ParcelUtils;

import base.BaseActivity;
import mvp.MvpFragment;

import app.util.DateTimeUtils;
import app.util.LinkUtils;
import app.util.UserNameUtil;
import app.util.PhoneFormatter;
import app.util.BinderUtil;

public class InviteUserFragment extends MvpFragment<InviteInputContract> implements InviteEditView, BaseActivity.DialogListener {

    private TextView amountView;

    private EditPhoneNumberView phoneView;

    /**
     * Relation most recently passed to showMemberInfo; it is assigned there before the options are
     * built, because the feature check and the phone formatting read it.
     */
    private UserRelation member;

    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private LinearLayout containerLayout;
    private TextInputLayout emailInputLayout;

    private MenuItem saveMenuItem;

    /**
     * Values sent on save; a radio click on one option nulls the other field, so a click leaves
     * only one channel filled.
     */
    private String emailValue;
    private String phoneValue;

    private TextView nameView;
    /**
     * True when the checked option is the editable input (the isSelect flag of the add methods),
     * false when it is the member's existing value; this is passed to the presenter as its first
     * submit argument.
     */
    private boolean emailSelected = false;

    private void submitSelection() {
        if (presenter != null) {
            presenter.submitInvite(emailSelected, emailValue, phoneValue);
        }
    }

    /**
     * saveMenuItem stays null until onCreateOptionsMenu runs, so calls made while options are
     * built earlier are dropped.
     */
    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Shows a fixed title and message with a single negative button, whatever the error code.
     */
    private void showErrorDialog(int errorCode) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getBaseActivity());
        builder.setTitle(StringRes.Zn)
                .setMessage(StringRes.Et);

        builder.setNegativeButton(StringRes.A6, null)
                .show();
    }

    /**
     * isSelectEmail true builds an editable address field instead of showing the known address;
     * defaultChecked sets the starting checked and enabled state; email is the member's known
     * address.
     */
    private void addEmailOption(boolean isSelectEmail, boolean defaultChecked, String email) {
        View emailContent = LayoutInflater.from(getBaseActivity()).inflate(LayoutRes.n8, null);
        emailRadio = emailContent.findViewById(IdRes.xr);
        // The radio label is white in dark mode on API 29 and later, and black otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(0xFFFFFFFF);
        } else {
            emailRadio.setTextColor(0xFF000000);
        }

        TextView emailTextView = emailContent.findViewById(IdRes.aB);
        emailInputLayout = emailContent.findViewById(IdRes.Qw);
        EditText emailText = emailContent.findViewById(IdRes.Ea);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the raw text even when it is invalid, but for the editable
                // option save stays enabled only while the text passes the email check.
                boolean isValidEmail = LinkUtils.isEmail(s.toString());
                updateSaveState(isSelectEmail, isValidEmail);
                emailValue = s.toString();
            }
        });
        emailText.setEnabled(defaultChecked);
        emailRadio.setChecked(defaultChecked);
        emailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both radios sit in separately inflated layouts, so checking one has to uncheck
                // the other by hand.
                if (phoneRadio != null) {
                    phoneRadio.setChecked(false);
                }
                boolean isValidEmail = LinkUtils.isEmail(emailText.getText().toString());
                updateSaveState(isSelectEmail, isValidEmail);
                // A fixed option submits the member's known address; an editable one takes the
                // typed text and focuses the field. In both cases phoneValue is cleared so only
                // email is sent.
                emailSelected = isSelectEmail;
                if (!emailSelected) {
                    emailValue = email;
                } else {
                    emailText.requestFocus();
                    emailValue = emailText.getText().toString();
                }
                phoneValue = null;
            }
        });
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field and the label follow the checked state, so only the selected option
                // can be edited.
                emailText.setEnabled(isChecked);
                emailTextView.setEnabled(isChecked);

                // Redraw the radio button after a short delay.
                emailRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailRadio.invalidate();
                    }
                }, 500);
            }
        });
        if (SessionManager.getInstance().getSettings().isEnabledForUser()
                && FeatureChecks.isAvailableFor(member)) {
            // The known address is displayed only when the session setting and the feature check
            // both allow it; otherwise "-" appears, though emailValue is still set from the
            // address.
            emailTextView.setText(email);
        } else {
            emailTextView.setText("-");
        }

        emailTextView.setEnabled(defaultChecked);
        // Exactly one of the label and the input layout is visible, chosen by isSelectEmail.
        emailTextView.setVisibility(isSelectEmail ? View.GONE : View.VISIBLE);
        emailInputLayout.setVisibility(isSelectEmail ? View.VISIBLE : View.GONE);

        // A pre-checked option records its state without a click, so saving right away still
        // submits it; an editable email keeps emailValue unchanged until the user types.
        if (defaultChecked) {
            emailSelected = isSelectEmail;
            if (!emailSelected) {
                emailValue = email;
            }
        }

        // The option is attached only if onViewCreated has already found the container.
        if (containerLayout != null) {
            containerLayout.addView(emailContent);
        }

        // Validate the entered email once the layout has been posted.
        if (isSelectEmail && defaultChecked) {
            emailInputLayout.post(new Runnable() {
                @Override
                public void run() {
                    boolean isValidEmail = LinkUtils.isEmail(emailText.getText().toString());
                    updateSaveState(isSelectEmail, isValidEmail);
                }
            });
        }
    }

    private void addPhoneOption(boolean isSelectPhone, boolean defaultChecked,
                                String phoneNumber) {
        boolean smsFeatureEnabled = presenter.isSmsEnabled();
        boolean validNumber = PhoneNumberChecker.isValid(phoneNumber);
        // Example: with SMS on and an empty number this is true, so the editable phone option is
        // usable; with SMS on and an invalid number, or with SMS off, it is false and the radio is
        // disabled.
        boolean smsPartiallySupported = smsFeatureEnabled
                && (StringUtil.isEmpty(phoneNumber) || validNumber);

        View phoneContent = LayoutInflater.from(getBaseActivity()).inflate(LayoutRes.o8, null);
        phoneRadio = phoneContent.findViewById(IdRes.yr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(0xFFFFFFFF);
        } else {
            phoneRadio.setTextColor(0xFF000000);
        }
        TextView phoneTextView = phoneContent.findViewById(IdRes.oD);
        phoneView = phoneContent.findViewById(IdRes.x9);
        phoneView.setFragmentManager(getParentFragmentManager());
        // Each change re-checks validity for the save button and stores the number in E.164 form.
        phoneView.setPhoneNumberWatcher(new EditPhoneNumberView.PhoneNumberWatcher() {
            @Override
            public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
                updateSaveState(isSelectPhone, phoneView.isValidNumber());
                phoneValue = phoneView.getE164Number();
            }
        });
        // The input is enabled only when SMS is usable and the option starts checked; the radio
        // itself is disabled outright when SMS is unusable.
        phoneView.setEnabled(smsPartiallySupported && defaultChecked);
        phoneRadio.setEnabled(smsPartiallySupported);
        phoneRadio.setChecked(defaultChecked);
        phoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailRadio != null) {
                    emailRadio.setChecked(false);
                }
                updateSaveState(isSelectPhone, phoneView.isValidNumber());
                // A fixed option sends the member's stored number, an editable one the entered
                // E.164 number; emailValue is cleared so only the phone is sent.
                emailSelected = isSelectPhone;
                if (!emailSelected) {
                    phoneValue = phoneNumber;
                } else {
                    phoneValue = phoneView.getE164Number();
                }
                emailValue = null;
            }
        });
        phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                phoneView.setEnabled(isChecked);
                phoneTextView.setEnabled(isChecked);

                // Redraw the radio button after a short delay.
                phoneRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneRadio.invalidate();
                    }
                }, 500);
            }
        });
        if (SessionManager.getInstance().getSettings().isEnabledForUser()
                && FeatureChecks.isAvailableFor(member)) {
            // The formatted number comes from member, which is why showMemberInfo assigns it
            // before building options; "-" is shown when the setting or feature check fails.
            phoneTextView.setText(PhoneFormatter.formatUserPhone(member));
        } else {
            phoneTextView.setText("-");
        }
        phoneTextView.setEnabled(defaultChecked);
        phoneTextView.setVisibility(isSelectPhone ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(isSelectPhone ? View.VISIBLE : View.GONE);

        // This mirrors the email option: a pre-checked fixed phone records its number without
        // needing a click.
        if (defaultChecked) {
            emailSelected = isSelectPhone;
            if (!emailSelected) {
                phoneValue = phoneNumber;
            }
        }

        if (containerLayout != null) {
            containerLayout.addView(phoneContent);
        }
    }

    /**
     * Example: for a fixed option (false) save is always enabled; for an editable one with text
     * "abc" it is disabled until the text passes the email check. Any change also clears earlier
     * duplicate errors.
     */
    private void updateSaveState(boolean isSelectEmail, boolean isValidEmail) {
        boolean canSave = !isSelectEmail || isValidEmail;
        setSaveEnabled(canSave);
        clearErrors();
    }

    /**
     * The spinner is shown and save disabled before submitting, so it cannot be tapped twice;
     * showError enables it again, and the duplicate callbacks leave it off until the next edit.
     */
    private void onSaveClicked() {
        showSaveProgress(true);
        setSaveEnabled(false);

        submitSelection();
    }

    private void clearErrors() {
        if (phoneView != null) {
            phoneView.setErrorEnabled(false);
        }
        // Email errors are cleared only while the input layout is on screen.
        if (emailInputLayout != null && emailInputLayout.isShown()) {
            emailInputLayout.setError("");
            emailInputLayout.setErrorEnabled(false);
        }
    }


    public void showSaveProgress(boolean showProgress) {
        if (showProgress) {
            if (saveMenuItem != null) {
                // While busy, the save item's icon is replaced by an inflated action view; passing
                // null brings the icon back.
                saveMenuItem.setActionView(LayoutRes.Xb);
            }
        } else {
            if (saveMenuItem != null) {
                saveMenuItem.setActionView(null);
            }
        }
    }

    @Override
    public void finishWithResult(boolean isSuccess) {
        // Nothing happens once the fragment is detached or has no arguments.
        if (getBaseActivity() == null || getArguments() == null) {
            return;
        }

        final Bundle result = new Bundle();
        // Whichever VO argument was given is passed back, UserBinderVO first. The code is always
        // RESULT_OK, so callers read success from the "isSuccess" extra.
        if (getArguments().getParcelable("UserBinderVO") != null) {
            result.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        } else if (getArguments().getParcelable("UserRelationVO") != null) {
            result.putParcelable("UserRelationVO", getArguments().getParcelable("UserRelationVO"));
        }
        final Intent intent = new Intent();
        intent.putExtras(result);
        intent.putExtra("isSuccess", isSuccess);
        getBaseActivity().setResult(Activity.RESULT_OK, intent);
        getBaseActivity().finish();
    }

    @Override
    public void showMemberInfo(Room room, UserRelation relation) {
        member = relation;
        if (nameView != null) {
            // A room gives the channel title; without one the relation's plain name is used.
            String name = room != null ? BinderUtil.getChannelDisplayTitle(room) : UserNameUtil.getPlainName(relation);
            nameView.setText(name);
        }
        if (amountView != null) {
            long lastActiveTime;
            if (room != null) {
                lastActiveTime = BinderUtil.getLastActiveTime(room);
            } else {
                // Without a room the time comes from the relation's invited time, and when that is
                // zero or less it falls back to a value read from the user's resolved binder.
                lastActiveTime = relation.getInvitedTime();
                if (lastActiveTime <= 0) {
                    UserBinder userBinder = AppContext.getInstance().getBinderManager().findBinderById(relation.getUserId());
                    if (userBinder != null) {
                        lastActiveTime = BinderUtils.resolveBinder(userBinder).getFeedUnreadCount();
                    }
                }
            }
            // A value of 0 hides the row, but its text is still formatted.
            amountView.setVisibility(lastActiveTime == 0 ? View.GONE : View.VISIBLE);
            amountView.setText(getString(StringRes.Qd,
                    DateTimeUtils.formatRelativeOrDate(lastActiveTime, false, false)));
        }

        if (containerLayout != null) {
            // The presenter may call this on every sync change, so earlier options are removed
            // first to keep them from piling up.
            containerLayout.removeAllViews();
        }

        String email = relation.getEmail();
        String phoneNumber = relation.getPhoneNumber();
        // Both flags stay false when there is no presenter.
        boolean isSmsEnabled = false, isEmailEnabled = false;
        if (presenter != null) {
            isSmsEnabled = presenter.isSmsEnabled();
            isEmailEnabled = presenter.isEmailEnabled();
        }
        // Email only: the fixed address is checked, and an editable phone is added unchecked.
        // Phone only: the fixed phone is checked when SMS is on and the number is valid, otherwise
        // the editable email is checked. Both: the fixed phone is checked only if it is usable and
        // email is enabled, otherwise the fixed email is. When neither is set, no options are
        // added.
        if (!StringUtil.isEmpty(email) && StringUtil.isEmpty(phoneNumber)) {
            addEmailOption(false, true, email);
            addPhoneOption(true, false, phoneNumber);
        } else if (!StringUtil.isEmpty(phoneNumber) && StringUtil.isEmpty(email)) {
            boolean phoneValid = PhoneNumberChecker.isValid(phoneNumber);
            boolean canUsePhone = isSmsEnabled && phoneValid;
            addPhoneOption(false, canUsePhone, phoneNumber);
            addEmailOption(true, !canUsePhone, email);
        } else if (!StringUtil.isEmpty(phoneNumber) && !StringUtil.isEmpty(email)) {
            boolean phoneValid = PhoneNumberChecker.isValid(phoneNumber);
            boolean canUsePhone = isSmsEnabled && phoneValid;
            addEmailOption(false, !canUsePhone || !isEmailEnabled, email);
            addPhoneOption(false, canUsePhone && isEmailEnabled, phoneNumber);
        }
    }

    @Override
    public void showEmailExists(BinderUpdate bizGroupMember) {
        showSaveProgress(false);
        setSaveEnabled(false);
        String error = getResources().getString(StringRes.P8);
        // The message is set only while the email input is visible, and the error is enabled only
        // for a non-null matching member.
        if (emailInputLayout.isShown()) {
            emailInputLayout.setError(error);
            emailInputLayout.setErrorEnabled(bizGroupMember != null);
        }
    }

    @Override
    public void showPhoneExists(BinderUpdate bizGroupMember) {
        showSaveProgress(false);
        setSaveEnabled(false);
        // This turns on the phone field's own error state; the save button stays disabled until
        // the next edit clears it.
        if (phoneView != null) {
            phoneView.setErrorEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserBinder userBinder = null;
        UserRelation member = null;
        if (getArguments() != null) {
            final UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.readParcel(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                userBinder = userBinderVO.toUserBinder();
            }

            final UserRelationVO userRelationVO = (UserRelationVO) ParcelUtils.readParcel(getArguments().getParcelable("UserRelationVO"));
            if (userRelationVO != null) {
                member = userRelationVO.toUserRelation();
            }
        }

        // A UserBinderVO argument selects InviteUserPresenter; otherwise RelationInvitePresenter
        // is built from the relation, which may be null.
        if (userBinder != null) {
            presenter = new InviteUserPresenter();
            presenter.init(userBinder);
        } else {
            presenter = new RelationInvitePresenter();
            presenter.init(member);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuRes.O, menu);
        // Save starts out enabled; building the options may already have tried to set its state
        // while saveMenuItem was still null.
        saveMenuItem = menu.findItem(IdRes.dm);
        setSaveEnabled(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up finishes with a false result; save submits and is consumed.
        if (id == android.R.id.home) {
            finishWithResult(false);
        } else if (id == IdRes.dm) {
            onSaveClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(IdRes.yx);
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        nameView = view.findViewById(IdRes.KC);
        amountView = view.findViewById(IdRes.VB);
        containerLayout = view.findViewById(IdRes.ik);

        // Attachment comes after the views are found because the presenter's callbacks write into
        // them.
        presenter.attachView(this);
    }

    @Override
    public void showError(int errorCode) {
        showSaveProgress(false);
        setSaveEnabled(true);

        showErrorDialog(errorCode);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed and finishes with a false result, just as the up arrow does.
        finishWithResult(false);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.c8, container, false);
    }
}
