package app.links;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.R;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;

import theme.ThemeColors;

/** Adds emoji support to a text field: typed and pasted emoji are shown with the app's emoji font. */
public class SearchViewHelper {
    public void attachTo(EditText editText) {
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText);
        editText.setKeyListener(helper.getKeyListener(editText.getKeyListener()));
    }

    /** Adds emoji support to a search box's text field. */
    public void attach(SearchView searchView) {
        EditText text = searchView.findViewById(R.id.search_src_text);
        if (text != null) {
            attachTo(text);
        }
    }

    /** Tints a search box with the org's brand colour. */
    public void applyTheme(View searchLayout) {
        ViewCompat.setBackgroundTintList(searchLayout,
                ColorStateList.valueOf(ThemeColors.getInstance().getPrimaryColor()));
    }
}
