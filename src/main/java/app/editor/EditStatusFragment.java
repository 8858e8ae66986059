/*
 * Shows a form for creating or editing one presence status: a spinner picks one of three status
 * codes, and two text fields hold a title and a message. onCreate rebuilds the status being edited
 * from the fragment arguments and builds the presenter around it. onViewCreated fills the form
 * from that status, wires the toolbar, and only then attaches itself to the presenter, which is
 * detached in onDestroyView and cleaned up in onDestroy. The save menu item reads the three inputs
 * and hands them to the presenter, while navigation or close() reports to the CloseListener set by
 * the host.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import theme.ThemeColors;

import color.ColorUtils2;

import util.PresenceUtil;

import base.BaseFragment;

public class EditStatusFragment extends BaseFragment implements EditStatusView {

    // Values of supported status.
    private static final int[] STATUS_VALUES = new int[]{100, 200, 300};

    private Spinner statusSpinner;
    private EditText titleEdit;
    private EditText contentEdit;
    private AutoCompleteBanner presenter;
    /**
     * Set by the host through setCallback; while it is null, close() does nothing.
     */
    private CloseListener callback;
    /**
     * The status being edited, read from the arguments in onCreate; when null the toolbar shows
     * the new-status title and the form starts empty and enabled.
     */
    private PresenceStatus status;

    /**
     * Maps a status code back to its spinner position by scanning from index 1; code 100 and any
     * code not in the array both fall through to 0, e.g. 300 gives 2 and 150 gives 0.
     */
    private static int indexOfStatus(int status) {
        for (int i = 1; i < STATUS_VALUES.length; i++) {
            if (STATUS_VALUES[i] == status) return i;
        }
        return 0;
    }

    /**
     * Reads the boolean argument embeddable_fragment; with no arguments bundle the fragment runs
     * in normal mode.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Toolbar menu handler: for the save item it turns the selected spinner position into a status
     * code through STATUS_VALUES, trims both texts and passes them to the presenter, returning
     * true to mark the click consumed; any other item returns false.
     */
    private boolean handleSaveClick(MenuItem menuItem) {
        boolean result = false;
        if (menuItem.getItemId() == IdRes.menu_save) {
            int statusCode = STATUS_VALUES[statusSpinner.getSelectedItemPosition()];
            String title = titleEdit.getText().toString().trim();
            String message = contentEdit.getText().toString().trim();
            presenter.saveStatus(statusCode, title, message);
            result = true;
        }
        return result;
    }

    @NonNull
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout topBar,
                                                  ViewGroup rootView, View v, @NonNull WindowInsetsCompat insets) {
        // Combines system bar and keyboard insets, so the bottom padding grows to the keyboard
        // height while the keyboard is shown.
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        // Only the top of the app bar and the bottom of the root layout change; the left, right
        // and other edges keep their padding from the layout.
        topBar.setPadding(topBar.getPaddingLeft(), bars.top, topBar.getPaddingRight(), topBar.getPaddingBottom());
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(),
                bars.bottom);
        // Returning CONSUMED stops the insets from reaching child views, so nothing below pads for
        // the bars a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void close() {
        if (callback != null) {
            callback.onClose();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The later null checks treat a null status as the new-status case.
        status = PresenceStatus.fromBundle(getArguments());
        // The presenter is built once per fragment instance, not per view, so it outlives view
        // recreation until onDestroy calls cleanup.
        presenter = new AttendeeItem(status);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        Context context = requireContext();
        if (isEmbeddable()) {
            // In embeddable mode the layout is inflated through a cloned inflater wrapped in the
            // theme from ThemeColors, so its attributes resolve against that theme rather than the
            // host's.
            int theme = ThemeColors.getInstance().getThemeRes(requireContext());
            Log.d("EditStatusMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", theme);
            LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(context, theme));
            view = localInflater.inflate(LayoutRes.fragment_edit_status, container, false);
        } else {
            view = inflater.inflate(LayoutRes.fragment_edit_status, container, false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching when the view goes keeps the presenter from calling into a destroyed view; it
        // is attached again at the end of the next onViewCreated.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(IdRes.edit_status_toolbar);
        // A non-null status means an existing one is being edited.
        toolbar.setTitle(status != null
                ? StringRes.edit_status
                : StringRes.new_status);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        MenuItem saveItem = toolbar.getMenu().findItem(IdRes.menu_save);
        toolbar.setOnMenuItemClickListener((menuItem) -> handleSaveClick(menuItem));
        // Save starts disabled; the title watcher below is what enables it.
        saveItem.setEnabled(false);


        titleEdit = view.findViewById(IdRes.status_title);
        statusSpinner = view.findViewById(IdRes.status_spinner);
        contentEdit = view.findViewById(IdRes.status_content);

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int end, int count) {
                // Save is enabled only when the title has non-whitespace text, matching the trim
                // done on save; e.g. a title of three spaces keeps it disabled.
                if (charSequence != null && charSequence.toString().trim().length() > 0) {
                    saveItem.setEnabled(true);
                } else {
                    saveItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        statusSpinner.setAdapter(new StatusSpinnerAdapter());
        // Restores the spinner position from the existing code, or position 0 (code 100) for a new
        // status.
        statusSpinner.setSelection(status != null ? indexOfStatus(status.status) : 0);
        // setText runs after the watcher is attached, so loading a status with a non-blank title
        // fires onTextChanged and enables save at once.
        titleEdit.setText(status != null ? status.title : "");
        contentEdit.setText(status != null ? status.content : "");

        // Don't support to change default status.
        boolean needsTitle = status == null || !status.isDefault();
        // For a default status the title, spinner and message are all locked, so only a new or
        // custom status can be changed.
        titleEdit.setEnabled(needsTitle);

        final AppCompatTextView labelView = view.findViewById(IdRes.status_label);
        final @ColorInt
        int focusColor = ColorUtils2.getColor(requireContext(), ColorRes.label_focused, Color.TRANSPARENT);
        final @ColorInt
        int unfocusedColor = getResources().getColor(ColorRes2.label_normal);
        statusSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // If focused, open the options list.
                    if (statusSpinner.getWindowToken() != null) {
                        // The popup is opened only when a window token exists, since a dropdown
                        // needs the spinner attached to a window.
                        statusSpinner.performClick();
                    }
                    // ColorStateList picks the first matching entry: the first state matches while
                    // the window lacks focus and uses the focus color, and the empty state matches
                    // everything else and uses the normal color.
                    int[][] states = new int[][]{
                            new int[]{-android.R.attr.state_window_focused},
                            new int[]{},
                    };
                    int[] colors = new int[]{
                            focusColor,
                            unfocusedColor,
                    };
                    // Change the label color
                    labelView.setTextColor(new ColorStateList(states, colors));
                } else {
                    // Losing focus resets the label to the plain normal color.
                    labelView.setTextColor(unfocusedColor);
                }
            }
        });

        statusSpinner.setEnabled(false);
        // The final enabled state follows needsTitle, so the spinner of a default status cannot be
        // changed.
        statusSpinner.setEnabled(needsTitle);
        contentEdit.setEnabled(needsTitle);

        final ViewGroup layous = view.findViewById(IdRes.mContentLayout);
        final AppBarLayout mTopBar = view.findViewById(IdRes.app_bar);
        // The listener is set on the content layout but pads both that layout and the app bar.
        ViewCompat.setOnApplyWindowInsetsListener(layous,
                (v, insets) -> applyWindowInsets(mTopBar,
                        layous, v, insets));

        // Attached last, after every view field is assigned, so presenter callbacks find the form
        // ready.
        presenter.attachView(this);
    }

    private void onNavigationClick(View button) {
        close();
    }

    static EditStatusFragment newInstance() {
        return new EditStatusFragment();
    }

    public void setCallback(CloseListener callback) {
        this.callback = callback;
    }

    /**
     * Supplies one row per entry in STATUS_VALUES; BaseAdapter builds dropdown rows through
     * getView as well, so the closed spinner and its popup share this row layout.
     */
    private class StatusSpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return STATUS_VALUES.length;
        }

        @Override
        public Object getItem(int i) {
            return STATUS_VALUES[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            StatusViewHolder holder;
            // Rows are recycled: a new row stores its holder in the view tag and a reused row
            // reads it back, skipping the findViewById calls.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(LayoutRes.item_status_option, null);
                holder = new StatusViewHolder();
                holder.presenceIcon = view.findViewById(IdRes.presence_icon);
                holder.statusLabel = view.findViewById(IdRes.presence_text);
                view.setTag(holder);
            } else {
                holder = (StatusViewHolder) view.getTag();
            }

            int code = STATUS_VALUES[i];
            holder.presenceIcon.setStatus(code);
            // Code 300 gets its own do-not-disturb label; other codes take their text from
            // PresenceUtil.
            holder.statusLabel.setText(code == 300 ? StringRes.do_not_disturb : PresenceUtil.getStatusTextRes(code, null));
            return view;
        }

        class StatusViewHolder {
            MXPresenceImageView presenceIcon;
            TextView statusLabel;
        }
    }

    public interface CloseListener {
        void onClose();
    }
}
