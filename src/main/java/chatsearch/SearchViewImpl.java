package chatsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.search.global.GlobalSearchAdapter;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatRef;
import app.config.IdRes;
import app.config.LayoutRes;
import app.meet.ItemService2;
import app.meet.ResultCallback;
import app.meet.SearchClient;
import app.model.BinderFile;
import app.model.UserBinder;
import callback.ThirdPartyCallback;
import chat.ChatBinderUpdate;
import core.ServiceLocator;
import event.ChatEventHub;
import event.TodoEvent;
import listeners.ItemClickListener;
import listeners.LoadMoreListener;
import parcel.ParcelUtils;
import searchmodel.SearchItem;
import searchmodel.SearchResult;
import searchview.SearchView;

/**
 * The global search: a fragment that searches the user's messages, files, to-dos, meetings and
 * transactions for the typed keyword (GlobalSearchAdapter lists them). While it lives it is the
 * "GlobalSearchController" the adapter's rows report to, and it hands each pick to its listeners.
 */
public class SearchViewImpl implements SearchView, ChatEventHub {
    static final String CONTROLLER = "GlobalSearchController";

    private LoadMoreListener<Long> loadMoreListener;
    private ItemClickListener<UserBinder> binderListener;
    private ItemClickListener<SearchResult> resultListener;
    private ItemClickListener<BinderFile> fileListener;

    public SearchViewImpl() {
        ServiceLocator.getInstance().register(null, CONTROLLER, this);
    }

    @Override
    public Fragment createFragment() {
        return new GlobalSearchFragment();
    }

    @Override
    public void setLoadMoreListener(LoadMoreListener<Long> listener) {
        loadMoreListener = listener;
    }

    @Override
    public void setOnSearchItemSelected(ItemClickListener<SearchItem> listener) {
    }

    @Override
    public void setOnBinderSelected(ItemClickListener<UserBinder> listener) {
        binderListener = listener;
    }

    @Override
    public void setOnChatSelected(ItemClickListener<ChatRef> listener) {
    }

    @Override
    public void setOnResultSelected(ItemClickListener<SearchResult> listener) {
        resultListener = listener;
    }

    @Override
    public void setOnFileSelected(ItemClickListener<BinderFile> listener) {
        fileListener = listener;
    }

    @Override
    public void destroy() {
        ServiceLocator.getInstance().unregister(null, CONTROLLER, this);
        loadMoreListener = null;
        binderListener = null;
        resultListener = null;
        fileListener = null;
    }

    /** A picked row's chat opens at its feed. */
    @Override
    public ThirdPartyCallback<ChatBinderUpdate> getBinderEvents() {
        return (v, update) -> {
            if (resultListener != null) {
                resultListener.onItemClick(v, new SearchResult(update.getBinderRef(), update.getFeedSequence()));
            }
        };
    }

    @Override
    public ThirdPartyCallback<BinderFile> getFileEvents() {
        return (v, file) -> {
            if (fileListener != null) {
                fileListener.onItemClick(v, file);
            }
        };
    }

    /** A to-do's chat already opens at the to-do's feed through the binder events. */
    @Override
    public ThirdPartyCallback<TodoEvent> getTodoEvents() {
        return null;
    }

    @Override
    public ThirdPartyCallback<UserBinder> getMeetEvents() {
        return (v, meet) -> {
            if (binderListener != null) {
                binderListener.onItemClick(v, meet);
            }
        };
    }

    /** The "GlobalSearchController" open now, if any. */
    static SearchViewImpl current() {
        Object controller = ServiceLocator.getInstance().get(null, CONTROLLER);
        return controller instanceof SearchViewImpl ? (SearchViewImpl) controller : null;
    }

    /**
     * The search box and its results. An "entity" argument (a chat) keeps the hits of that chat
     * only. Scrolling to the end loads the next page.
     */
    public static class GlobalSearchFragment extends Fragment {
        private final SearchClient client = new SearchClient();
        private GlobalSearchAdapter adapter;
        private String keyword;
        private String scopeBoardId;
        private String nextStart;
        private int requests;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutRes.d_fragment_global_search, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null && args.getParcelable("entity") != null) {
                scopeBoardId = ((EntityVO) ParcelUtils.unwrap(args.getParcelable("entity"))).getObjectId();
            }
            adapter = new GlobalSearchAdapter(requireActivity());
            RecyclerView list = view.findViewById(IdRes.global_search_list);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adapter);
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (nextStart != null && !rv.canScrollVertically(1)) {
                        search(Integer.parseInt(nextStart));
                    }
                }
            });
            androidx.appcompat.widget.SearchView input = view.findViewById(IdRes.global_search_input);
            input.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    keyword = query.trim();
                    search(0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        /** Searches the keyword from this start; the first page replaces the list. */
        private void search(int start) {
            final String sequence = String.valueOf(++requests);
            nextStart = null;
            client.cancelAll();
            client.search(new ItemService2.SearchCriteria(sequence).setKeyword(keyword).setPageNumber(start),
                    new ResultCallback<ItemService2.SearchResult>() {
                        @Override
                        public void onSuccess(ItemService2.SearchResult result) {
                            if (adapter == null || !sequence.equals(String.valueOf(requests))) {
                                return;
                            }
                            List<ItemService2.FeedItem> items = new ArrayList<>();
                            for (ItemService2.FeedItem item : result.getItems()) {
                                // A chat's own name is found by the timeline's search, not here.
                                if (!"user_board".equals(item.getType())
                                        && (scopeBoardId == null || scopeBoardId.equals(item.getBoardId()))) {
                                    items.add(item);
                                }
                            }
                            adapter.setKeyword(keyword);
                            if (start == 0) {
                                adapter.setItems(items);
                            } else {
                                adapter.appendItems(items);
                                SearchViewImpl owner = current();
                                if (owner != null && owner.loadMoreListener != null) {
                                    owner.loadMoreListener.onLoadMore((long) start);
                                }
                            }
                            String next = result.getNextSequence();
                            nextStart = next == null || next.isEmpty() ? null : next;
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            nextStart = null;
                        }
                    });
        }

        @Override
        public void onDestroyView() {
            client.cancelAll();
            adapter = null;
            super.onDestroyView();
        }
    }
}
