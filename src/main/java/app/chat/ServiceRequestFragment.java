/*
 * Screen for composing a service request: the user picks a channel, types a subject and a
 * description, and attaches files before submitting. Channels arrive from the presenter through
 * showItems. Attachments come from the ShareFileHelper picker callbacks and go into
 * AttachmentAdapter. Submit hands the selected channel, both texts and the adapter's own
 * attachment list to presenter.onItemDetailsReady. While the presenter works, inputs and
 * attachment removal are locked and the submit button becomes a progress view; onErrorMessage and
 * onFinished unlock them. Attachments survive recreation as strings stored under the "paths" key.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ResourceIds;
import app.config.StringRes;
import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;
import app.flow2.FileSource;
import app.media.MediaPicker;
import app.model.Attachment;
import app.model.Contact;
import mvp.MvpFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.UserCapUtil;

/**
 * The fragment is its own click listener, text watcher and picker callback, so every listener
 * registered in onViewCreated routes back into this instance.
 */
public class ServiceRequestFragment
        extends MvpFragment<FileListContract.Presenter>
        implements View.OnClickListener, ShareFileHelper.FileCallback, ShareFileHelper.SelectorListener, FileListContract.View2, TextWatcher
{
    private AutoCompleteTextView channelInput;
    private TextInputEditText subjectInput;
    private TextInputEditText descriptionInput;
    private ImageView clearButton;

    private MaterialButton attachButton;
    private LinearLayout attachmentPanel;
    private RecyclerView attachmentList;
    private ConstraintLayout overlayLayout;
    private TextInputLayout subjectLayout;
    private TextInputLayout descriptionLayout;

    /**
     * Set by a drop-down pick, or by showItems when exactly one channel comes back; while it is
     * null, submit stays disabled.
     */
    private Contact selectedChannel;
    private AttachmentAdapter attachmentAdapter;
    private ChannelAdapter channelAdapter;
    private ShareFileHelper attachmentPicker;
    /**
     * Holds the menu item whose action view is either the submit MenuButton or the progress
     * layout. It is null until onCreateOptionsMenu runs, which is why the methods that touch it
     * check for null first.
     */
    private MenuItem submitMenuItem;

    /**
     * Builds a fresh combined list of the new files and the current attachments, so neither input
     * list is changed, and asks UserCapUtil.checkCloudStorageLimit about it. A true result makes
     * each picker callback drop the whole new batch.
     */
    private boolean isNoAttachments(List<FileSource> appendFiles)
    {
        // check all the current attachments
        List<FileSource> files = new ArrayList<>();
        files.addAll(appendFiles);
        files.addAll(attachmentAdapter.getItems());

        boolean reachedLimits = UserCapUtil.checkCloudStorageLimit(files);
        return reachedLimits;
    }

    /**
     * Submit is enabled only when subject and description are non-blank after trimming and a
     * channel is selected; a subject of "  " counts as empty. Nothing happens before the menu
     * exists or while the item has no action view.
     */
    private void updateSubmitState() {
        if (submitMenuItem != null && submitMenuItem.getActionView() != null) {
            if (TextUtils.isEmpty(subjectInput.getText().toString().trim()) ||
                    TextUtils.isEmpty(descriptionInput.getText().toString().trim()) ||
                    selectedChannel == null) {
                submitMenuItem.getActionView().setEnabled(false);
            } else {
                submitMenuItem.getActionView().setEnabled(true);
            }
        }
    }

    /**
     * The description field scrolls inside a scrolling parent, so the parent is told not to
     * intercept the gesture until ACTION_UP hands interception back. Masking with ACTION_MASK
     * removes the pointer-index bits before the comparison. Returning false leaves the event to
     * the field's normal handling, so typing and cursor placement still work.
     */
    private static boolean disallowParentIntercept(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);

        int action = event.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }

    private void setInputsEnabled(boolean enable) {
        // The disable path swaps the submit button for the progress layout. Re-enabling rebuilds
        // the options menu, which puts the submit button back.
        if (submitMenuItem != null && !enable) {
            submitMenuItem.setActionView(LayoutRes.menu_progress);
        } else if (submitMenuItem != null && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (subjectInput != null) {
            subjectInput.setEnabled(enable);
        }
        if (descriptionInput != null) {
            descriptionInput.setEnabled(enable);
        }
        if (attachButton != null) {
            attachButton.setEnabled(enable);
        }
        // While disabled, remove clicks in the attachment list are ignored. This keeps the list
        // the presenter is holding from being shortened during a submission.
        attachmentAdapter.setRemovable(enable);
    }

    @Override
    public void showContent() {
        // Shows the attachment panel and the overlay together; onSelectorDismissed hides both
        // again.
        attachmentPanel.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {

    }

    /**
     * The presenter calls this at the start of a submission, and here that call locks the inputs
     * and swaps in the progress view.
     */
    @Override
    public void hideLoading() {
        setInputsEnabled(false);
    }

    /**
     * Each picker callback below turns its results into FileSource entries, skipping empty paths
     * or null URIs. The entries are added only if the whole batch passes the storage check, so a
     * batch that would reach the limit is dropped as a unit rather than trimmed.
     */
    @Override
    public void onMessageFiles(Attachment attachment, List<String> files) {
        List<FileSource> sources = new ArrayList<>();
        for (String path : files) {
            if (!TextUtils.isEmpty(path)) {
                FileSource source = FileSource.fromPath(path);
                sources.add(source);
            }
        }

        if (isNoAttachments(sources)) {
            return;
        }
        attachmentAdapter.addItems(sources);
    }

    @Override
    public void onUrisPicked(Attachment attachment, List<Uri> uris, boolean addFilePage) {
        List<FileSource> sources = new ArrayList<>();
        for (Uri uri: uris) {
            if (uri != null) {
                // URIs are resolved with the fragment's context, while plain paths go through
                // fromPath, which takes none.
                FileSource source = FileSource.fromUri(getContext(), uri);
                sources.add(source);
            }
        }

        if (isNoAttachments(sources)) {
            return;
        }
        attachmentAdapter.addItems(sources);
    }

    @Override
    public void onPhotosSelected(List<MediaPicker.ImageInfo> photos) {
        List<FileSource> sources = new ArrayList<>();
        for (MediaPicker.ImageInfo photo : photos) {
            if (!TextUtils.isEmpty(photo.path)) {
                FileSource source = FileSource.fromPath(photo.path);
                sources.add(source);
            }
        }

        if (isNoAttachments(sources)) {
            return;
        }
        attachmentAdapter.addItems(sources);
    }

    @Override
    public void onVideosSelected(MediaPicker.VideoInfo video) {
        if (video != null && video.uri != null) {
            FileSource source = FileSource.fromUri(getContext(), video.uri);
            // A single video is checked as a one-element batch against the attachments already
            // present.
            if (isNoAttachments(Arrays.asList(source))) {
                return;
            }
            attachmentAdapter.addItem(source);
        }
    }

    @Override
    public void onDocScanned(Attachment attachment, List<String> files, boolean milestone) {
        List<FileSource> sources = new ArrayList<>();
        for (String path : files) {
            if (!TextUtils.isEmpty(path)) {
                FileSource source = FileSource.fromPath(path);
                sources.add(source);
            }
        }

        if (isNoAttachments(sources)) {
            return;
        }
        attachmentAdapter.addItems(sources);
    }

    @Override
    public void onSelectorShown() {

    }

    @Override
    public void onSelectorDismissed() {
        // Hides both views that showContent made visible, so the overlay goes away together with
        // the selector.
        attachmentPanel.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onErrorMessage(String message) {
        super.onErrorMessage(message);
        // After the base class reports the error, this unlocks the inputs and rebuilds the menu,
        // so the user can edit and resubmit.
        setInputsEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the picker helper, together with their request code;
        // cancelled or failed results are dropped here.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        attachmentPicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The attach button hides the keyboard, opens the file selector, and then sets the overlay
        // to match the attachment panel's current visibility.
        if (v.getId() == IdRes.attach_button) {
            KeyboardUtils.hideKeyboard(getHostActivity());
            if (attachmentPanel != null) {
                attachmentPicker.showFileSelector(getChildFragmentManager(), null, "SR");
            }
            if (overlayLayout != null) {
                overlayLayout.setVisibility(attachmentPanel.getVisibility() == View.VISIBLE? View.VISIBLE : View.GONE);
            }
        } else if (v.getId() == IdRes.clear_button || v.getId() == IdRes.subject_input ||
                v.getId() == IdRes.description_input ||
                v.getId() == IdRes.subject_layout ||
                v.getId() == IdRes.description_layout) {
            // dismiss file selector dialog here,
            // and will dismiss the layout if the dialog is dismissed.
            attachmentPicker.dismissSelector();
            overlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before onViewCreated calls attachView on it. initManagers must
        // run first because attachView uses the channel loader it creates.
        presenter = new ServiceRequestPresenter();
        presenter.initManagers(null);
        // The fragment is passed in as both the file callback and the selector listener, so picked
        // files arrive in the callbacks above.
        attachmentPicker = new ShareFileHelper(this, permissionRequester, this, this);
        attachmentPicker.setBinderId(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_service_request, menu);
        // A menu item with a custom action view does not get the normal item click, so the
        // MenuButton forwards its clicks itself. Rebuilding the menu after invalidateOptionsMenu
        // restores this button after a progress swap, and updateSubmitState sets its first enabled
        // state.
        submitMenuItem = menu.findItem(IdRes.menu_submit);
        MenuButton button = new MenuButton(requireContext());
        button.setText(getString(StringRes.submit));
        button.setOnClickListener(view -> {
            onSubmitClicked(view);
        });
        submitMenuItem.setActionView(button);
        updateSubmitState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter and the picker helper that onCreate created.
        if (presenter != null) {
            presenter.release();
        }
        if (attachmentPicker != null) {
            attachmentPicker.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId  == android.R.id.home) {
            requireActivity().finish();
        } else if (menuId == IdRes.menu_submit) {
            if (presenter != null) {
                // Passes the untrimmed texts and the adapter's own list, not a copy;
                // onItemDetailsReady returns early when the channel is null.
                presenter.onItemDetailsReady(selectedChannel,
                        subjectInput.getText().toString(),
                        descriptionInput.getText().toString(), attachmentAdapter.getItems());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each entry is stored as its path or, failing that, its URI string. Entries with neither
        // are dropped. onViewCreated reads the same "paths" key and rebuilds entries that carry a
        // URI scheme with FileSource.fromUri and the rest with FileSource.fromPath.
        ArrayList<String> paths = new ArrayList<>();
        // For example, a file picked as "/sdcard/a.pdf" is saved as that path, while an entry that
        // has only a content URI is saved as its URI string.
        for(FileSource item: attachmentAdapter.getItems()) {
            if (item.getPath() != null) {
                paths.add(item.getPath());
            } else if (item.getUri() != null) {
                paths.add(item.getUri().toString());
            }
        }
        outState.putStringArrayList("paths", paths);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        // The host is cast to AppCompatActivity so that the toolbar can become the support action
        // bar. The options menu is enabled only when that bar exists, so without it no submit
        // button appears.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ResourceIds.ic_home_indicator);
                setHasOptionsMenu(true);
            }
        }

        // All views and adapters are looked up before presenter.attachView, because the channel
        // result goes to showItems, which uses channelAdapter and channelInput.
        attachmentPanel = view.findViewById(IdRes.attachment_panel);

        clearButton = view.findViewById(IdRes.clear_button);
        clearButton.setOnClickListener(this);

        overlayLayout = view.findViewById(IdRes.overlay_layout);
        subjectLayout = view.findViewById(IdRes.subject_layout);
        subjectLayout.setOnClickListener(this);
        descriptionLayout = view.findViewById(IdRes.description_layout);
        descriptionLayout.setOnClickListener(this);

        subjectInput = view.findViewById(IdRes.subject_input);
        subjectInput.addTextChangedListener(this);
        subjectInput.setOnClickListener(this);

        descriptionInput = view.findViewById(IdRes.description_input);
        descriptionInput.setOnTouchListener((v, event) -> disallowParentIntercept(v, event));
        descriptionInput.addTextChangedListener(this);
        descriptionInput.setOnClickListener(this);

        attachButton = view.findViewById(IdRes.attach_button);
        // The attach button is shown only when FeatureFlags.isServiceRequestEnabled is true;
        // otherwise attachments can still come back from saved state.
        attachButton.setVisibility(FeatureFlags.isServiceRequestEnabled()? View.VISIBLE : View.GONE);
        attachButton.setOnClickListener(this);

        attachmentList = view.findViewById(IdRes.attachment_list);
        attachmentList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // The adapter has to exist before saved attachments are restored further down and before
        // any picker callback fires.
        attachmentAdapter = new AttachmentAdapter();
        attachmentList.setAdapter(attachmentAdapter);

        channelInput = view.findViewById(IdRes.channel_input);
        channelAdapter = new ChannelAdapter(getContext(),
                android.R.layout.simple_list_item_1,  new ArrayList<>());
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channelInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a channel stores its Contact and re-checks submit, since the channel is
                // one of the three submit conditions.
                selectedChannel = channelAdapter.getItem(position);
                updateSubmitState();
            }
        });
        channelInput.setAdapter(channelAdapter);

        // attachView starts the channel fetch, and its result comes back through showItems.
        presenter.attachView(this);
        if (savedInstanceState != null) {
            ArrayList<String> paths = savedInstanceState.getStringArrayList("paths");
            if (paths != null) {
                for (String path : paths) {
                    Uri uri = Uri.parse(path);
                    if (uri.getScheme() != null) {
                        attachmentAdapter.addItem(FileSource.fromUri(getContext(), uri));
                    } else {
                        attachmentAdapter.addItem(FileSource.fromPath(path));
                    }
                }
            }
        }

        if (attachmentPicker != null) {
            // Runs after the attachment list is restored, with the same child fragment manager
            // that onClick uses to show the selector.
            attachmentPicker.restoreSelector(getChildFragmentManager());
        }
    }

    @Override
    public void showItems(List<Contact> result) {
        if (result != null) {
            channelAdapter.addAll(result);
            channelAdapter.sort(FileListContract.byTimestamp);
            channelAdapter.notifyDataSetChanged();

            if (result.size() == 1) {
                selectedChannel = channelAdapter.getItem(0);
                channelInput.setText(channelAdapter.getItem(0).getDisplayName(), false);
            }
        }
    }

    @Override
    public void showEmpty() {
        // Called by the presenter when checkPermissions rejects the content type; it shows the
        // file-type-not-accepted message with a single OK button.
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setMessage(StringRes.file_type_not_accepted);
        builder.setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        AndroidUtils.showErrorByCode(getContext(), errorCode, errorMsg);
    }

    @Override
    public void showSubmitting() {
        // Called when the content-size check fails; the configured service limit is formatted into
        // the size-limit message.
        String limit = FileUtils.formatLimit(FeatureFlags.getConfig().getServiceLimit());
        AlertDialogBuilder builder = new AlertDialogBuilder(requireActivity());
        builder.setMessage(getString(StringRes.file_size_limit, limit));
        builder.setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    /**
     * Array adapter whose rows show each Contact's display name rather than its toString.
     */
    private class ChannelAdapter extends ArrayAdapter<Contact> {
        public ChannelAdapter(Context context,
                              int resource, List<Contact> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Contact item = this.getItem(position);
            // The closed field is also built with getDropDownView, so it uses the drop-down
            // layout; text1 is the text view id used by the platform list layouts.
            final View view = super.getDropDownView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(item.getDisplayName());
            return view;
        }

        @Override
        public Contact getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Keeps attachments in the order they were added. getItems returns the backing list itself, so
     * the presenter and onSaveInstanceState see later additions and removals.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private List<FileSource> items = new ArrayList<>();
        private boolean removable = true;

        /**
         * The index is the position captured when the row was bound. Because notifyDataSetChanged
         * rebinds every row, the remaining rows pick up listeners with their new positions.
         */
        private void onRemoveClicked(int index, View view) {
            if (removable) {
                items.remove(index);
                notifyDataSetChanged();
            }
        }

        public void addItem(FileSource file) {
            items.add(file);
            notifyDataSetChanged();
        }

        public void addItems(List<FileSource> files) {
            items.addAll(files);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            FileSource item = items.get(position);
            holder.nameView.setText(item.getDisplayName());
            // The position captured here stays valid because every change to items calls
            // notifyDataSetChanged, which rebinds all rows.
            holder.removeButton.setOnClickListener(v -> onRemoveClicked(position, v));
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(LayoutRes.item_attachment, parent, false);
            return new AttachmentViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List<FileSource> getItems() {
            return items;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }

        class AttachmentViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private ImageView removeButton;

            public AttachmentViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(IdRes.name_text);
                removeButton = itemView.findViewById(IdRes.remove_button);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from the base fragment class and holds the inflated service
        // request layout.
        rootView = inflater.inflate(LayoutRes.fragment_service_request, container, false);
        return rootView;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Any edit in the subject or the description re-checks submit; the other two watcher hooks
        // have no work to do.
        updateSubmitState();
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void onFinished() {
        // The presenter calls this when a submission ends, whether with nothing to upload, after
        // the last upload, or on most failures. It unlocks the inputs and then closes the host
        // activity.
        super.onFinished();
        setInputsEnabled(true);
        getHostActivity().finish();
    }

    public static final String TAG = ServiceRequestFragment.class.getSimpleName();

    /**
     * Clicks on the custom submit button feed the stored menu item back into
     * onOptionsItemSelected, so both paths share the same submit logic.
     */
    private void onSubmitClicked(View view) {
        onOptionsItemSelected(submitMenuItem);
    }

}
