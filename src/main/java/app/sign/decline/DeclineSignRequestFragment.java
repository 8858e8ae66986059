/*
 * Screen where a signer types a reason to decline a sign request. onCreate reads the sign file and
 * binder object from the arguments and hands them to a new presenter. onViewCreated sets up the
 * toolbar and subtitle, then attaches this fragment as the presenter's view. The decline button
 * sends the reason and the original arguments back to the host activity as its result and finishes
 * it. If the presenter reports that the file changed, a dialog that cannot be cancelled closes the
 * activity instead.
 */
package app.sign.decline;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;

import app.core.AppContext;

import app.model.Document2;
import app.model.Room;

import mvp.MvpFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.util.UserNameUtil;
import app.util.WorkflowUtil;

public class DeclineSignRequestFragment extends MvpFragment<DeclineSignRequestPresenter>
        implements View.OnClickListener, DeclineSignRequestView {

    /**
     * Set in onViewCreated; stays null if the host gives no support action bar.
     */
    private ActionBar actionBar;
    private MenuItem declineMenuItem;
    /**
     * Found in onViewCreated and read only when the user declines.
     */
    private TextInputEditText reasonInput;
    /**
     * Comes from the KEY_SIGN_FILE argument and may be null.
     */
    private Document2 signFile;
    /**
     * Owner display name for the confirmation message; null when there is no sign file.
     */
    private String binderName;

    /**
     * When the network check fails, this returns without doing anything, so the screen stays open.
     * Otherwise it returns the result -1, which is Activity.RESULT_OK, with the reason and both
     * arguments.
     */
    private void sendDeclineResult() {
        if (!AndroidUtils.checkNetworkAndConnection(this.getContext())) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_DECLINE_REASON", reasonInput.getText().toString());
        // Forwards the raw Parcelable from the arguments, not the object that onCreate unwraps.
        intent.putExtra("BinderObjectVO", (Parcelable) getArguments().getParcelable("BinderObjectVO"));
        intent.putExtra("KEY_SIGN_FILE", (Parcelable) getArguments().getParcelable("KEY_SIGN_FILE"));
        getHostActivity().setResult(-1, intent);
        ActivityNavigator.finish(getHostActivity());
    }

    /**
     * For a workflow room the subtitle shows the signer count: with 0 it shows the no_signers
     * text, and with 3 it shows signers_count formatted with 3. Otherwise it shows the file name.
     * The caller must have set actionBar first.
     */
    private void showSignerCount() {
        if (signFile != null) {
            // Wraps the file's object id in a Room only to ask whether it is a workflow.
            Room inboard = new Room(signFile.getObjectId());
            if (inboard.isWorkflow()) {
                int totalNumber = WorkflowUtil.countSigners(inboard, signFile);
                if (totalNumber == 0) {
                    actionBar.setSubtitle(getString(StringRes.no_signers));
                } else {
                    actionBar.setSubtitle(getString(StringRes.signers_count, totalNumber));
                }
            } else {
                actionBar.setSubtitle(signFile.getName());
            }
        }
    }

    /**
     * Requires an arguments bundle, because KEY_SIGN_FILE is read before any null check. The
     * presenter exists before onViewCreated attaches the view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DeclineSignRequestPresenterImpl();
        signFile = getArguments().getParcelable("KEY_SIGN_FILE");
        if (signFile != null) {
            binderName = UserNameUtil.getDisplayName(signFile.getOwner());
        }
        BinderObjectVO binderObjectVO = null;
        if (super.getArguments() != null) {
            binderObjectVO = Parcels.unwrap(super.getArguments().getParcelable("BinderObjectVO"));
        }
        // Loading starts only when a binder object was passed. setSignFile runs after
        // loadBinderObject has already started both loaders.
        if (binderObjectVO != null) {
            (presenter).loadBinderObject(binderObjectVO);
            presenter.setSignFile(signFile);
        }
    }

    /**
     * Runs only after setHasOptionsMenu(true) in onViewCreated. The text MenuButton replaces the
     * item's default view, and its listener calls sendDeclineResult directly.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_decline_sign_request, menu);
        declineMenuItem = menu.findItem(IdRes.menu_decline);
        MenuButton declineButton = new MenuButton(getContext());
        declineButton.setText(getString(StringRes.decline));
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendDeclineResult();
            }
        });
        declineMenuItem.setActionView(declineButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the menu path and the action view path end in sendDeclineResult.
        if (item.getItemId() == IdRes.menu_decline) {
            sendDeclineResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_decline_sign_request, container, false);
    }

    /**
     * With no support action bar there is no subtitle and no options menu, so no decline button
     * appears.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getHostActivity();
        if (appCompatActivity != null) {
            Toolbar toolbar = view.findViewById(IdRes.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                showSignerCount();
                setHasOptionsMenu(true);
            }
            // Navigating up uses back handling, which leaves without setting a result.
            toolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (getHostActivity() != null) {
                                getHostActivity().onBackPressed();
                            }
                        }
                    });
        }
        reasonInput = view.findViewById(IdRes.et_reason);
        TextView charNumText = view.findViewById(IdRes.tv_char_limit);
        // The number 100 is only formatted into the label text.
        String charNum = AppContext.getString(StringRes.max_characters, 100);
        charNumText.setText(charNum);
        (presenter).attachView(this);
    }

    /**
     * Empty; clicks go through anonymous listeners instead.
     */
    @Override public void onClick(View v) {

    }

    /**
     * Called by the presenter when the sign file appears in a partial result. The dialog cannot be
     * cancelled, so the user can only close the screen with its button.
     */
    @Override public void showDeclineConfirmation() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setCancelable(false)
                .setMessage(getString(StringRes.sign_request_changed_message, binderName))
                .setPositiveButton(StringRes.ok, this::onConfirmDecline)
                .show();
    }

    /**
     * Finishes without setting a result here, unlike sendDeclineResult.
     */
    private void onConfirmDecline(DialogInterface dialog, int button) {
        ActivityNavigator.finish(requireActivity());
    }
}
