/*
 * Edits one out-of-office message's title and content. onCreate builds a draft from the fragment
 * arguments and hands it to an EditOooMessagePresenter; onViewCreated wires the toolbar, fields
 * and inset handling, then attaches itself to that presenter. Two text watchers keep the toolbar's
 * save item enabled only while both fields hold non-blank text and the draft is not a default
 * message, and tapping save passes the trimmed text to the presenter. Closing is delegated to a
 * CloseListener set by the host; the presenter is detached in onDestroyView and released in
 * onDestroy.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import theme.ThemeColors;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import base.BaseFragment;

/**
 * Editor for Out Of Office message.
 */
public class EditOooMessageFragment extends BaseFragment implements EditOooMessageView {
    private EditOooMessageContract presenter;
    private EditText titleField;
    private EditText contentField;
    private LinearLayout titleRow;
    private LinearLayout contentRow;
    private OooMessage draft;
    private CloseListener closeListener;

    /**
     * Reads the "embeddable_fragment" flag from the arguments, and runs in normal mode when there
     * are no arguments at all. When the flag is true, onCreateView re-themes the inflater.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Returns true only for the save item, so any other menu item falls through to default
     * handling. Both fields are trimmed before they reach the presenter, so "  Away  " is passed
     * as "Away".
     */
    private boolean onMenuItemClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == IdRes.ACTION_SAVE) {
            String title = titleField.getText().toString().trim();
            String content = contentField.getText().toString().trim();
            presenter.save(400, title, content);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Treats whitespace-only text as empty: " \n" trims to length 0 and gives false, and null
     * gives false as well.
     */
    private boolean hasText(CharSequence text) {
        return text != null && text.toString().trim().length() > 0;
    }

    private void onNavigationClicked(View v) {
        close();
    }

    static EditOooMessageFragment newInstance() {
        return new EditOooMessageFragment();
    }

    /**
     * Does nothing until the host calls setCloseListener, so without a listener neither this
     * method nor the navigation icon has any visible effect.
     */
    @Override
    public void close() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The draft is read from the same arguments the host fills with OooMessage.toBundle. A
        // null draft is handled below as a new message: a "new" title and empty fields.
        draft = OooMessage.fromBundle(getArguments());
        presenter = new EditOooMessagePresenter(draft);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = requireContext();
        // In embeddable mode the inflater is cloned around a ContextThemeWrapper carrying the
        // ThemeColors theme, so the layout is styled with that theme instead of only the host's.
        // Both branches inflate the same layout without attaching it to the container.
        if (isEmbeddable()) {
            int themeRes = ThemeColors.getInstance().getThemeRes(requireContext());
            Log.d("EditOOOMessageFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            rootView = inflater.inflate(LayoutRes.EDIT_OOO_MESSAGE, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.EDIT_OOO_MESSAGE, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released only when the fragment itself is destroyed; a view rebuild
        // only detaches it in onDestroyView.
        presenter.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MaterialToolbar appBar = view.findViewById(IdRes.TOOLBAR);
        appBar.setTitle(draft != null ? StringRes.EDIT_OOO_TITLE : StringRes.NEW_OOO_TITLE);
        appBar.setNavigationOnClickListener(this::onNavigationClicked);
        appBar.setOnMenuItemClickListener(this::onMenuItemClicked);

        final Menu appBarMenu = appBar.getMenu();
        final MenuItem saveItem = appBarMenu.findItem(IdRes.ACTION_SAVE);
        // Save starts disabled, and only the text watchers below can enable it. They run when
        // setText fills the fields further down.
        saveItem.setEnabled(false);

        titleField = view.findViewById(IdRes.TITLE_FIELD);
        contentField = view.findViewById(IdRes.CONTENT_FIELD);
        titleRow = view.findViewById(IdRes.TITLE_ROW);
        contentRow = view.findViewById(IdRes.CONTENT_ROW);

        TextWatcher titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the other field as well, so the save state reflects both fields. For
                // example, title "Away" with empty content leaves save disabled; once the content
                // becomes "Back Monday", save is enabled unless the draft is a default message.
                final CharSequence content = contentField.getText();
                if (!hasText(s) || !hasText(content)) {
                    saveItem.setEnabled(false);
                } else {
                    // A default draft can never be saved: save stays disabled even when both
                    // fields are filled.
                    final boolean isSavedMessage = draft != null && draft.isDefault();
                    saveItem.setEnabled(!isSavedMessage);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        TextWatcher contentWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the title watcher: it needs non-blank text in both this field and the
                // title.
                final CharSequence title = titleField.getText();
                if (!hasText(s) || !hasText(title)) {
                    saveItem.setEnabled(false);
                } else {
                    final boolean isSavedMessage = draft != null && draft.isDefault();
                    saveItem.setEnabled(!isSavedMessage);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // The watchers are added before setText, so filling the fields from the draft runs them
        // and sets the initial save state.
        titleField.addTextChangedListener(titleWatcher);
        contentField.addTextChangedListener(contentWatcher);

        titleField.setText(draft != null ? draft.title : "");
        contentField.setText(draft != null ? draft.content : "");

        if (draft != null) {
            // Default messages are shown read-only: both fields and their rows are disabled. A new
            // message (null draft) keeps them enabled.
            titleField.setEnabled(!draft.isDefault());
            contentField.setEnabled(!draft.isDefault());
            titleRow.setEnabled(!draft.isDefault());
            contentRow.setEnabled(!draft.isDefault());
        }

        final ViewGroup rootContainer = view.findViewById(IdRes.ROOT_CONTAINER);
        final AppBarLayout appBarLayout = view.findViewById(IdRes.APP_BAR_LAYOUT);
        // The top inset of the system bars and keyboard becomes the app bar's top padding, and the
        // bottom inset becomes the root container's bottom padding, so content sits above the
        // keyboard. Left and right padding are kept. Returning CONSUMED stops child views from
        // applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, insets) -> {
            final Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            appBarLayout.setPadding(appBarLayout.getPaddingLeft(), barInsets.top,
                    appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
            rootContainer.setPadding(rootContainer.getPaddingLeft(), rootContainer.getPaddingTop(),
                    rootContainer.getPaddingRight(), barInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Attaching last means the presenter receives a view whose fields, toolbar and listeners
        // are already set up.
        presenter.attachView(this);
    }

    /**
     * Called by the host after creation and again after recreation, because the listener is a
     * plain field that is not restored with the fragment.
     */
    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public interface CloseListener {
        void onClose();
    }

}
