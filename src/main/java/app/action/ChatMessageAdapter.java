package app.action;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.config.IdRes;
import mention.MentionAdapter;

/**
 * The message bar under an action's feed: a text box, a send button and an add button. Send hands
 * the typed text to the listener; add asks the listener to open the attachment picker. The screen
 * shows or hides the add button and the bar as a whole.
 */
public class ChatMessageAdapter {

    /** What the message bar asks of its screen. */
    public interface Listener {
        void sendTextMessage(String text);

        void sendAudioMessage(String filePath, long duration);

        void onVoiceRecordStart();

        void onVoiceRecordCancel();

        void onVoiceRecordStop();

        boolean checkRecordPermission();

        /** The add button was pressed: the screen checks its rules, then opens the picker. */
        void onCheckAndSend(View view);
    }

    private Activity activity;
    private View inputBar;
    private EditText input;
    private View sendButton;
    private View addButton;
    private Listener listener;
    private boolean addButtonVisible = true;
    private boolean toolbarEnabled = true;
    private MentionAdapter<?> mentionAdapter;

    public static ChatMessageAdapter builder() {
        return new ChatMessageAdapter();
    }

    /** Binds the bar to the views of root (the screen's content view). */
    public ChatMessageAdapter attach(Activity activity, View root) {
        this.activity = activity;
        inputBar = root.findViewById(IdRes.input_bar);
        input = root.findViewById(IdRes.message_input);
        sendButton = root.findViewById(IdRes.btn_send_message);
        addButton = root.findViewById(IdRes.btn_add_attachment);
        if (sendButton != null) {
            sendButton.setOnClickListener(v -> send());
        }
        if (addButton != null) {
            addButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCheckAndSend(v);
                }
            });
        }
        updateViews();
        return this;
    }

    public ChatMessageAdapter setAddButtonVisible(boolean visible) {
        addButtonVisible = visible;
        updateViews();
        return this;
    }

    /** Whether the bar is shown at all. */
    public ChatMessageAdapter setToolbarEnabled(boolean enabled) {
        toolbarEnabled = enabled;
        updateViews();
        return this;
    }

    public ChatMessageAdapter setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setMentionAdapter(MentionAdapter<?> adapter) {
        mentionAdapter = adapter;
    }

    public MentionAdapter<?> getMentionAdapter() {
        return mentionAdapter;
    }

    /** Marks the add button while the attachment picker is open. */
    public void setFileSelectorShown(boolean shown) {
        if (addButton != null) {
            addButton.setSelected(shown);
        }
    }

    /** Focuses the text box and shows the keyboard, or hides it. */
    public void setInputFocus(boolean focus) {
        if (input == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus) {
            input.requestFocus();
            if (imm != null) {
                imm.showSoftInput(input, 0);
            }
        } else {
            input.clearFocus();
            if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
    }

    /** Closes what the bar opened (the keyboard, the picker mark). */
    public void dismissPanels() {
        setFileSelectorShown(false);
        if (input != null && input.hasFocus()) {
            setInputFocus(false);
        }
    }

    /** The typed text goes to the listener and the box is cleared; blank text is not sent. */
    public void send() {
        if (input == null) {
            return;
        }
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (listener != null) {
            listener.sendTextMessage(text);
        }
        input.setText("");
    }

    public EditText getInput() {
        return input;
    }

    private void updateViews() {
        if (inputBar != null) {
            inputBar.setVisibility(toolbarEnabled ? View.VISIBLE : View.GONE);
        }
        if (addButton != null) {
            addButton.setVisibility(addButtonVisible ? View.VISIBLE : View.GONE);
        }
    }
}
