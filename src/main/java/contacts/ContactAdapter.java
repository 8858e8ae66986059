/*
 * Shows selected contacts as rows with a remove button: users, Google contacts, local contacts and
 * teams. Items are added or removed one at a time, and each change redraws the whole list. The
 * remove button first tells the presenter, then removes the row and clears the item's selected
 * flag. getTotalCount adds up the per-item counts rather than counting rows.
 */
package contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppPlurals;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.FeatureFlags;
import app.links.FeatureChecks;
import app.model.Team;
import app.model.User;
import app.contacts.ContactItem;
import app.selectcontact.SelectContactPresenter;
import app.util.PhoneFormatter;

import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * Order of addition is the display order; nothing here sorts or deduplicates.
     */
    private List<ContactItem> items = new ArrayList<>();
    private SelectContactPresenter presenter;

    public ContactAdapter(Context context) {
        this.context = context;
    }

    public void addItem(ContactItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Sums getCount over all items; items with counts 1 and 5 give 6 while getItemCount is 2.
     */
    public int getTotalCount() {
        int count = 0;
        for (ContactItem contactItem : items) {
            count = count + contactItem.getCount();
        }
        return count;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_contact_attendee, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Tries equals-based removal first. If that finds nothing, it removes the first item that has
     * the same source reference or an equal key, so at most one item is removed. The list is
     * redrawn even when nothing was removed.
     */
    public void removeItem(final ContactItem item) {
        boolean removeResult = items.remove(item);
        if (!removeResult) {
            // Not the same instance: fall back to matching by source or key
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ContactItem tempItem = (ContactItem) it.next();
                if (tempItem.getSource() == item.getSource() || TextUtils.equals(item.getKey(), tempItem.getKey())) {
                    it.remove();
                    break;
                }
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder viewHolder, int i) {
        viewHolder.bind(items.get(i));
    }

    public void setPresenter(SelectContactPresenter presenter) {
        this.presenter = presenter;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MXCoverView avatar;
        private TextView nameView;
        private TextView subtitleView;
        private ImageView removeButton;
        private ContactItem item;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(IdRes.av_contact_avatar);
            nameView = itemView.findViewById(IdRes.tv_contact_name);
            subtitleView = itemView.findViewById(IdRes.tv_contact_subtitle);
            removeButton = itemView.findViewById(IdRes.btn_remove);

            removeButton.setOnClickListener(this);
        }

        public void bind(ContactItem item) {
            this.item = item;
            // Only a user object that is an instance of User takes the user branch; anything else
            // is handled by source type.
            User user = item.getUser() instanceof User ? (User) item.getUser() : null;
            // Subtitle and badge are reset first because a reused holder may still show the
            // previous row's state.
            subtitleView.setVisibility(View.GONE);
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (user != null) {
                nameView.setText(item.getDisplayName());
                if (FeatureChecks.isUserEligible(user)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.ic_name_badge, 0, 0, 0);
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                boolean needOverlay = false;
                // The avatar overlay is drawn only for a trial account while the contacts feature
                // flag is on.
                if (user.isTrialAccount() && FeatureFlags.isContactsEnabled()) {
                    needOverlay = true;
                }
                CoverViewHelper.loadItemCover(avatar, user, needOverlay);
                subtitleView.setText(FeatureChecks.getUserStatusLabel(user));
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                Object source = (Object) item.getSource();
                // For a source that is none of the three handled types, the name and avatar keep
                // what the holder showed before.
                if (source instanceof GoogleContact) {
                    nameView.setText(item.getEmail());
                    CoverViewHelper.loadUriCover(avatar, null);
                } else if (source instanceof LocalContact) {
                    nameView.setText(PhoneFormatter.formatPhoneField(item));
                    CoverViewHelper.loadUriCover(avatar, null);
                } else if (source instanceof Team) {
                    Team team = (Team) source;
                    nameView.setText(team.getName());
                    CoverViewHelper.loadFileCover(avatar, team);
                    // Team type 20 picks its own plural resource. The member count serves both as
                    // the plural quantity and as the format argument.
                    subtitleView.setText(context.getResources().getQuantityString(team.getTeamType() == 20 ? AppPlurals.team_type20_members : AppPlurals.team_members, team.getMemberCount(), Integer.valueOf(team.getMemberCount())));
                    subtitleView.setVisibility(View.VISIBLE);
                    if (FeatureChecks.isTeamEligible(team)) {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.ic_name_badge, 0, 0, 0);
                    } else {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The presenter is notified before the row disappears, while the item is still in the
            // list.
            if (presenter != null) {
                presenter.onContactRemoved(item);
            }
            removeItem(item);
            // The selected flag is cleared on the item object itself, after it has left the list.
            this.item.setSelected(false);
        }
    }

}
