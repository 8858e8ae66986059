/*
 * Lets the user choose one contact filter and returns it to the calling activity. The starting
 * filterType and client flag come from the fragment arguments; row clicks, the client dialog and
 * the reset menu change them, and each change runs updateViews, which moves the check icon and
 * enables confirm only when the choice differs from the arguments. Confirm finishes the activity
 * with RESULT_OK and both values as extras under the argument keys; back finishes it with
 * RESULT_CANCELED.
 */
package app.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;

import app.config.R;

import app.core.AppContext;

import dialog.AlertDialogBuilder;

import base.BaseFragment;

public class ContactFilterFragment extends BaseFragment implements View.OnClickListener {
    public final static String TAG = ContactFilterFragment.class.getSimpleName();

    /**
     * Counts only while filterType is 2; every other choice resets it to false.
     */
    boolean availableClientFilter = false;

    private Button confirmButton;
    private Button menuButton;
    private AlertDialog dialog;
    /**
     * 15 is the start value without arguments and the value reset restores; it shows no check icon
     * and disables the reset menu.
     */
    private int filterType = 15;
    private TextView filterLabel;
    private ImageView allIcon;
    private ImageView externalIcon;
    private ImageView clientIcon;
    private ImageView internalIcon;
    /**
     * When false, the client row skips the dialog and the client label is hidden.
     */
    private boolean presenceEnabled = true;

    private int readFilterType() {
        if (getArguments() != null) {
            // With arguments present but no such key, Bundle.getInt yields 0, which matches no row
            // in updateViews.
            return getArguments().getInt("contact_filter_type");
        }
        return 15;
    }

    private boolean readAvailableClientArg() {
        if (getArguments() != null) {
            return getArguments().getBoolean("contact_filter_available_client", false);
        }
        return false;
    }

    private void resetFilter() {
        // Back to the no-arguments defaults; confirm stays enabled if the arguments held another
        // filter.
        filterType = 15;
        availableClientFilter = false;
        updateViews();
    }

    private void onBackClicked(View v) {
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finish();
    }

    private void showFilterDialog() {
        String[] items = new String[] {
                getString(R.string.filter_all_users),
                getString(R.string.filter_external_users_only)
        };

        // Preselects an option only when the client filter is already active: index 1 with the
        // client flag set, 0 otherwise; -1 leaves both unchecked.
        int checkedItem = -1;
        if (filterType == 2) {
            checkedItem = availableClientFilter ? 1 : 0;
        }

        // The choice listener is null, so picking a row only marks it and the value is read from
        // the list view when Apply is pressed; not cancelable, so only the two buttons close it.
        dialog = new AlertDialogBuilder(getContext())
                .setTitle(R.string.users_filters)
                .setPositiveButton(R.string.apply, (dialog, which) -> onDialogPositive(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onDialogNegative(dialog, which))
                .setSingleChoiceItems(items, checkedItem, null)
                .setCancelable(false)
                .show();
    }

    private int readDialogSelection() {
        if (dialog != null) {
            // Built in the same order as in showFilterDialog so the checked position maps to the
            // same option.
            String[] items = new String[] {
                    getString(R.string.filter_all_users),
                    getString(R.string.filter_external_users_only)
            };
            int checkedItem = dialog.getListView().getCheckedItemPosition();
            // With nothing checked the flag keeps its old value, yet the client filter is still
            // chosen.
            if (checkedItem != -1) {
                String selected = items[checkedItem];
                if (TextUtils.equals(selected, getString(R.string.filter_all_users))) {
                    availableClientFilter = false;
                } else if (TextUtils.equals(selected, getString(R.string.filter_external_users_only))) {
                    availableClientFilter = true;
                }
            }
        }
        // Always picks the client filter, whichever option was checked.
        return 2;
    }

    private static void onDialogNegative(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onDialogPositive(DialogInterface dialog, int which) {
        filterType = readDialogSelection();
        updateViews();
    }

    private void setMenuEnabled(boolean enabled) {
        if (menuButton != null) {
            menuButton.setEnabled(enabled);
        }
    }

    private void submitResult() {
        Bundle args = new Bundle();
        // Same keys as the arguments, so the result can be passed back in as arguments; the int is
        // stored boxed.
        args.putSerializable("contact_filter_type", filterType);
        args.putBoolean("contact_filter_available_client", availableClientFilter);
        Intent data = new Intent();
        data.putExtras(args);
        getHostActivity().setResult(Activity.RESULT_OK, data);
        getHostActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.zm_fragment_contact_filter, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before the view exists; the first updateViews in onViewCreated relies
        // on them.
        filterType = readFilterType();
        availableClientFilter = readAvailableClientArg();
        if (getArguments() != null) {
            presenceEnabled = getArguments().getBoolean("is_User_Presence_Enabled", true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
        // The reset button sits inside the toolbar menu item's action view; it starts disabled and
        // updateViews enables it for any filter but 15.
        menuButton = (Button) toolbar.getMenu().findItem(R.id.menu_more).getActionView().findViewById(R.id.button);
        menuButton.setText(R.string.reset);
        menuButton.setOnClickListener(v -> onMenuClick(v));
        setMenuEnabled(false);

        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        view.findViewById(R.id.layoutAll).setOnClickListener(this);
        view.findViewById(R.id.layoutExternal).setOnClickListener(this);
        view.findViewById(R.id.layoutClient).setOnClickListener(this);
        view.findViewById(R.id.layoutInternal).setOnClickListener(this);

        // The internal row and its top divider show only for enterprise users.
        view.findViewById(R.id.layoutInternal).setVisibility(AppContext.getInstance().getSession().getUser().isEnterpriseUser() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.line_top).setVisibility(!AppContext.getInstance().getSession().getUser().isEnterpriseUser() ? View.GONE : View.VISIBLE);

        allIcon = (ImageView) view.findViewById(R.id.iconShowAll);
        externalIcon = (ImageView) view.findViewById(R.id.iconShowExternals);
        clientIcon = (ImageView) view.findViewById(R.id.iconShowClients);
        internalIcon = (ImageView) view.findViewById(R.id.iconShowInternals);

        filterLabel = (TextView) view.findViewById(R.id.labelClientDetail);

        // Every icon and the label must be assigned before this first updateViews.
        updateViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layoutAll) {
            filterType = 1;
            availableClientFilter = false;
            updateViews();

        } else if (id == R.id.layoutExternal) {
            filterType = 4;
            availableClientFilter = false;
            updateViews();

        } else if (id == R.id.layoutClient) {
            // With presence on, the client filter is set only when the dialog's Apply is pressed.
            if (presenceEnabled) {
                showFilterDialog();
            } else {
                filterType = 2;
                availableClientFilter = false;
                updateViews();
            }

        } else if (id == R.id.layoutInternal) {
            filterType = 8;
            availableClientFilter = false;
            updateViews();

        } else if (id == R.id.btnConfirm) {
            submitResult();

        }
    }

    private boolean hasChanges() {
        // Example: opened with 4, tapping All gives 1 and enables confirm; tapping External again
        // returns to 4 and disables it.
        return filterType != readFilterType() || (filterType == 2 && availableClientFilter != readAvailableClientArg());
    }

    protected void updateViews() {
        // All icons are hidden first so one shows for 1, 2, 4 or 8 and none for any other value.
        allIcon.setVisibility(View.GONE);
        externalIcon.setVisibility(View.GONE);
        clientIcon.setVisibility(View.GONE);
        internalIcon.setVisibility(View.GONE);
        // Nothing here shows the label again, so once hidden it stays hidden.
        if (!presenceEnabled) {
            filterLabel.setVisibility(View.GONE);
        }
        filterLabel.setText(R.string.filter_all_users);
        if (filterType == 15) {
            setMenuEnabled(false);

        } else if (filterType == 1) {
            allIcon.setVisibility(View.VISIBLE);
            setMenuEnabled(true);

        } else if (filterType == 4) {
            externalIcon.setVisibility(View.VISIBLE);
            setMenuEnabled(true);

        } else if (filterType == 2) {
            clientIcon.setVisibility(View.VISIBLE);
            if (availableClientFilter) {
                filterLabel.setText(R.string.filter_external_users_only);
            } else {
                filterLabel.setText(R.string.filter_all_users);
            }
            setMenuEnabled(true);

        } else if (filterType == 8) {
            internalIcon.setVisibility(View.VISIBLE);
            setMenuEnabled(true);

        }

        if (confirmButton != null) {
            confirmButton.setEnabled(hasChanges());
        }
    }

    private void onMenuClick(View view) {
        resetFilter();
    }
}
