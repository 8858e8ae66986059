/*
 * Shows a contact form with name, email and message fields and hands it to a ContactUsPresenter
 * created in onCreate. The view attaches to the presenter in onViewCreated, and presenter.cleanup
 * runs in onDestroyView. Send starts disabled, and every text change re-checks that name and
 * message are non-blank and the trimmed email passes LinkUtils.isEmail. A submit first checks the
 * network, then sends the form with the domain stored by newInstance. The presenter answers
 * through showLoading, hideLoading, showSuccess or showError.
 */
package app.contactus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.talmelor.summitven.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.password.ForgotPasswordActivity;

import app.config.AppServices;

import base.BaseFragment;

import app.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityNavigator;
import app.util.LinkUtils;
import app.util.SnackbarUtils;
import app.util.TaskQueue;

public class ContactUsFragment extends BaseFragment implements ContactUsView, TextWatcher {
    private EditText nameInput;
    private EditText emailInput;
    private EditText messageInput;
    private MaterialButton sendButton;
    private View progressIndicator;

    private ContactUsContract presenter;

    /**
     * Stores the domain under "domain", the key submitForm reads back from getArguments, so the
     * fragment has to be built through this factory.
     */
    public static ContactUsFragment newInstance(String companyDomain) {
        Bundle args = new Bundle();
        args.putString("domain", companyDomain);
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives as long as the fragment instance, while attachView and cleanup
        // follow the view lifecycle, so a recreated view reuses the same presenter.
        presenter = new ContactUsPresenter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.cleanup();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_contact_us);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity can be null once the fragment is detached, so back navigation is
                // guarded.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        nameInput = view.findViewById(R.id.et_contact_us_name);
        emailInput = view.findViewById(R.id.et_contact_us_email);
        messageInput = view.findViewById(R.id.et_contact_us_message);
        sendButton = view.findViewById(R.id.btn_contact_us_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        // Starts disabled; afterTextChanged enables it only once all three fields are valid.
        sendButton.setEnabled(false);

        progressIndicator = view.findViewById(R.id.progress_indicator);

        // One watcher serves all three fields, so any edit re-validates the whole form.
        nameInput.addTextChangedListener(this);
        emailInput.addTextChangedListener(this);
        messageInput.addTextChangedListener(this);
    }

    private void submitForm() {
        // If the check fails, submission stops here; checkNetworkWithRetry is handed retrySubmit,
        // which runs submitForm again from the start, check included.
        if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> retrySubmit())) {
            return;
        }
        // Only the email is trimmed here; name and message are sent as typed, although validation
        // trims them.
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString().trim();
        String message = messageInput.getText().toString();
        String domain = getArguments().getString("domain");
        presenter.submit(domain, email, name, message);

        AndroidUtils.hideSoftKeyboard2(getActivity(), emailInput);
    }

    private void retrySubmit() {
        submitForm();
    }

    @Override
    public void showSuccess() {
        // The snackbar is queued through TaskQueue as an ActivityAction instead of using this
        // fragment's view, because the navigation below may finish the current activity.
        TaskQueue.getInstance().enqueue(new ActivityAction() {
            @Override
            public void run(Activity activity) {
                SnackbarUtils.showSnackbarRes(activity.findViewById(android.R.id.content),
                        R.string.Message_sent,
                        Snackbar.LENGTH_SHORT);
            }
        });

        // In the forgot-password flow the stack is popped back to ForgotPasswordActivity and this
        // activity is finished; otherwise the navigator resets to OnBoardingActivity.
        if (AppServices.isForgotPasswordFlow()) {
            ActivityNavigator.getInstance().popBackTo(ForgotPasswordActivity.class);
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            ActivityNavigator.getInstance().resetTo(OnBoardingActivity.class);
        }
    }

    @Override
    public void showError() {
        // The dialog needs an activity context; without one the error is not shown.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void showLoading() {
        // Clearing the label and disabling the button makes room for the progress indicator and
        // blocks a second submit while the request runs.
        sendButton.setText(null);
        sendButton.setEnabled(false);
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // Send is re-enabled without running validation again; the next text change recomputes it.
        sendButton.setText(R.string.Send);
        sendButton.setEnabled(true);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The null checks cover calls before onViewCreated has bound all fields; a name of only
        // spaces trims to length 0, so Send stays disabled.
        boolean enabled = nameInput != null && nameInput.getText().toString().trim().length() > 0
                && emailInput != null && LinkUtils.isEmail(emailInput.getText().toString().trim())
                && messageInput != null && messageInput.getText().toString().trim().length() > 0;
        sendButton.setEnabled(enabled);
    }
}
