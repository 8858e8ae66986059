package rearrange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.BinderFile;
import app.model.Page;
import parcel.ParcelUtils;

/**
 * The pages of a file (its value object under "vo") in a list whose rows are dragged up and down
 * to put the pages in a new order; getOrder answers the page ids in the order shown.
 */
public class RearrangeFragment extends Fragment {
    private final List<Page> pages = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BinderFileVO vo = getArguments() == null ? null : ParcelUtils.unwrap(getArguments().getParcelable("vo"));
        BinderFile file = vo == null ? null : vo.toBinderFile();
        pages.clear();
        if (file != null) pages.addAll(file.getPages());
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(String.valueOf(pages.indexOf(pages.get(position)) + 1) + ". " + pages.get(position).getId());
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        };
        list.setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                move(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
                adapter.notifyItemMoved(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition()); // no swipe directions: a row is never swiped away
            }
        }).attachToRecyclerView(list);
        return list;
    }

    void move(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) Collections.swap(pages, i, i + 1);
        } else {
            for (int i = from; i > to; i--) Collections.swap(pages, i, i - 1);
        }
    }

    public List<String> getOrder() {
        List<String> ids = new ArrayList<>();
        for (Page page : pages) ids.add(page.getId());
        return ids;
    }
}
