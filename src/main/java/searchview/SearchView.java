package searchview;

import androidx.fragment.app.Fragment;

import app.chat.ChatRef;
import app.model.BinderFile;
import app.model.UserBinder;
import listeners.ItemClickListener;
import listeners.LoadMoreListener;
import searchmodel.SearchItem;
import searchmodel.SearchResult;

/** A search screen's part: the fragment it shows and the listeners told what the user picks. */
public interface SearchView {
    Fragment createFragment();

    void setLoadMoreListener(LoadMoreListener<Long> listener);

    void setOnSearchItemSelected(ItemClickListener<SearchItem> listener);

    void setOnBinderSelected(ItemClickListener<UserBinder> listener);

    void setOnChatSelected(ItemClickListener<ChatRef> listener);

    void setOnResultSelected(ItemClickListener<SearchResult> listener);

    void setOnFileSelected(ItemClickListener<BinderFile> listener);

    /** Drops the listeners once the screen is gone. */
    void destroy();
}
