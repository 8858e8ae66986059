package app.links;

import android.widget.EditText;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;

/** Adds emoji support to a text field: typed and pasted emoji are shown with the app's emoji font. */
public class SearchViewHelper {
    public void attachTo(EditText editText) {
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText);
        editText.setKeyListener(helper.getKeyListener(editText.getKeyListener()));
    }
}
