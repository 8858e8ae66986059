package signee;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.binder.signee.ThumbnailAdapter;
import app.model.Document2;
import app.model.Element2;
import app.model.SigningRequest;
import app.util.UserNameUtil;
import choice.ChoiceListener;

/**
 * The signers of a document under its pages, in signing order: each row names the signer and
 * shows how many of its fields are signed; a tap selects that signer on the listener.
 */
public class SignatureHelper extends RecyclerView.Adapter<SignatureHelper.Holder> {
    /** The screen a document is signed on: told of signers, fields and the signing state. */
    public interface SignatureListener extends ChoiceListener, ThumbnailAdapter.SelectionListener {
        void onSignatureStateChanged(boolean allSigned);

        void onSignatureChanged(Element2 element);

        void onSignNowClicked(Document2 document);

        void onSelected(SigningRequest signingRequest, int position, boolean showCancel);

        void updateSigner();

        void onSignersUpdated(List<Element2> elements);

        float getSignBarHeight();

        void onReviewClosed();

        void saveTouchPosition(float x, float y);

        void onClearRequested();

        boolean onTextEntered(String text);

        boolean isEditable();

        int getBrandingColor();

        void onFitPage();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(TextView label) {
            super(label);
            this.label = label;
        }
    }

    private final List<SigningRequest> items = new ArrayList<>();
    private final SignatureListener listener;

    public SignatureHelper(SignatureListener listener) {
        this.listener = listener;
    }

    public void setItems(List<SigningRequest> signees) {
        items.clear();
        if (signees != null) items.addAll(signees);
    }

    /** The signer at the position, or null past the end. */
    public SigningRequest getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Shows the signers again (their signed counts change as fields are signed). */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SigningRequest signee = items.get(position);
        holder.label.setText(UserNameUtil.getDisplayName(signee.getActor()) + " (" + signee.getSignedCount()
                + "/" + signee.getElementsCount() + ")");
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getBindingAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onSelected(items.get(at), at, false);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
