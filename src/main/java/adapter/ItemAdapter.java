package adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileItem;

/**
 * The list of a transaction's details screen: its one row is the details header the screen
 * creates (buttons, attachments, steps). Not app.steps.ItemAdapter (a step's member rows).
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What the header's rows tell the screen. */
    public interface OnItemClickListener {
        /** The "view response" link of an upload or form was pressed. */
        void onResponseClick();

        /** The header hid its response link. */
        void onResponseHidden();

        /** The header's content changed size (time slots, details). */
        void onContentChanged();

        /** An attachment row was pressed. */
        void onItemClick(FileItem item);

        /** A step button asks the screen to carry out the step's action. */
        void onActionPerformed();
    }

    /** Makes the header the adapter shows. */
    public interface HeaderFactory {
        RecyclerView.ViewHolder createHeader(ViewGroup parent);

        void bindHeader(RecyclerView.ViewHolder holder);
    }

    private final HeaderFactory factory;

    public ItemAdapter(HeaderFactory factory) {
        this.factory = factory;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return factory.createHeader(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        factory.bindHeader(holder);
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
