/*
 * Shows one email address and offers two actions on it: copying it to the clipboard, or opening
 * the system contact editor with it filled in. onCreate reads the address from the fragment
 * arguments before onViewCreated puts it in the text view and wires the buttons. The fragment's
 * toolbar becomes the activity's action bar, so the up arrow comes back through
 * onOptionsItemSelected as a back press.
 */
package app.conversation;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.ActivityNavigator;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import base.BaseFragment;

import app.util.SnackbarUtils;

public class ContactEmailFragment extends BaseFragment {

    /**
     * Address read from the "email" argument in onCreate; it stays null when there are no
     * arguments or no such key, and the text view, clipboard and contact intent all use it as is.
     */
    public String email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.K7, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString returns null for a missing key, so a later empty check is the only
            // guard on this value.
            email = args.getString("email");
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The home id comes from the up arrow enabled in onViewCreated; it is handed to the
        // activity's back handling and consumed by returning true.
        if (id == android.R.id.home) {
            if (getBaseActivity() != null) {
                getBaseActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(IdRes.y6);
            // Installing the fragment's toolbar as the support action bar routes its up arrow and
            // menu callbacks here; setHasOptionsMenu is only called when an action bar results.
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        final TextView emailText = view.findViewById(IdRes.w6);
        emailText.setText(email);
        // The root view goes to copyEmail as the anchor for the confirmation snackbar.
        view.findViewById(IdRes.x6)
                .setOnClickListener(v -> copyEmail(view, v));
        view.findViewById(IdRes.v6)
                .setOnClickListener(v -> onAddContactClicked(v));
    }

    private void copyEmail(View parentView, View v) {
        // Without an attached activity there is no context for the clipboard service, so the copy
        // is skipped.
        final Context context = getBaseActivity();
        if (context == null) {
            return;
        }

        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        final String label = "MEP";
        // The clip's text is the current address, which may be null when no argument was given.
        final ClipData clipData = ClipData.newPlainText(label, email);
        clipboard.setPrimaryClip(clipData);
        // The snackbar is shown only after the clipboard reports a primary clip, so it confirms
        // that the copy took effect.
        if (clipboard.hasPrimaryClip()) {
            SnackbarUtils.showSnackbarRes(parentView, StringRes.No, Snackbar.LENGTH_SHORT);
        }
    }

    private void onAddContactClicked(View v) {
        openContactEditor();
    }

    private void openContactEditor() {
        // This action string is Intent.ACTION_INSERT_OR_EDIT and the type is the single-contact
        // item type, so the contacts app asks whether to add to an existing contact or create one.
        final Intent editIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
        editIntent.setType("vnd.android.cursor.item/contact");

        // Allow the user to select between editing an existing contact for this email address or
        // creating a new contact.
        if (!TextUtils.isEmpty(email)) {
            // Extras are added only for a non-empty address, so an empty one opens the editor
            // blank; TYPE_WORK files the address under the work label.
            editIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            editIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        // When no installed app handles the intent, a message is shown instead of letting
        // ActivityNotFoundException end the screen.
        try {
            startActivity(editIntent);
        } catch (ActivityNotFoundException ex) {
            ActivityNavigator.showMessage(getContext(), StringRes.I9);
        }
    }
}
