package conversation;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserObjectVO;

import app.config.StringRes;
import app.contacts.ContactItem;
import app.core.AppContext;
import app.core.ContactDirectory;
import app.model.BinderMember;
import app.model.User;
import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks people to invite (not the single-pick app.contacts2 screen of the same name): "contact_type"
 * bit 1 lists relations, bit 2 org members; "initial_members" are left out; "choiceMode" 1 picks
 * several. The picked contacts go to the Callback.
 */
public class ContactPickerFragment extends Fragment implements ContactPicker {
    private Callback callback;
    private final List<User> users = new ArrayList<>();
    private ListView listView;

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // drawn over the screen that opened it (the conversation settings): opaque, and it takes the taps
        TypedValue background = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        root.setBackgroundColor(background.data);
        root.setClickable(true);
        Toolbar title = new Toolbar(inflater.getContext());
        title.setTitle(StringRes.Add_Members);
        root.addView(title);
        listView = new ListView(inflater.getContext());
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        listView.setChoiceMode(args.getInt("choiceMode", 1) == 1 ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        Button done = new Button(inflater.getContext());
        done.setText(StringRes.done);
        done.setOnClickListener(v -> onDone());
        root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(done);
        load(args);
        return root;
    }

    private void load(Bundle args) {
        Set<String> invited = new HashSet<>();
        List<Parcelable> initial = args.getParcelableArrayList("initial_members");
        if (initial != null) {
            for (Parcelable p : initial) {
                // The scheduler passes its participants as ContactItems.
                if (p instanceof ContactItem) {
                    Object entity = ((ContactItem) p).getUser();
                    if (entity instanceof User) {
                        invited.add(((User) entity).getUserId());
                    }
                    continue;
                }
                Object vo = ParcelUtils.unwrap(p);
                if (vo instanceof BinderMemberVO) {
                    BinderMember member = ((BinderMemberVO) vo).toBinderMember();
                    invited.add(member.getUserId());
                }
            }
        }
        // People already chosen on the screen that opened the picker (InviteActivity.createIntent).
        List<UserObjectVO> chosen = ParcelUtils.unwrap((Object) args.getParcelable("extra_invited_members"));
        if (chosen != null) {
            for (UserObjectVO vo : chosen) {
                invited.add(vo.toUserObject().getUserId());
            }
        }
        int type = args.getInt("contact_type", 15);
        AppContext.getInstance().getContactDirectory().loadPage(user -> !invited.contains(user.getUserId()),
                0, (type & 1) != 0, (type & 2) != 0, new ContactDirectory.PageCallback() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onPage(List<User> page, boolean hasMore, long nextStartSequence) {
                        users.clear();
                        users.addAll(page);
                        List<String> names = new ArrayList<>();
                        for (User u : page) {
                            // by name, else (a contact who has no account yet) by email or phone number
                            names.add(!TextUtils.isEmpty(u.getDisplayName()) ? u.getDisplayName() : u.getPhoneNumber());
                        }
                        listView.setAdapter(new ArrayAdapter<>(requireContext(),
                                android.R.layout.simple_list_item_multiple_choice, names));
                    }
                });
    }

    private void onDone() {
        List<ContactItem> picked = new ArrayList<>();
        List<Object> objects = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            if (listView.isItemChecked(i)) {
                picked.add(ContactItem.fromEntity(users.get(i)));
                objects.add(users.get(i));
            }
        }
        if (callback != null && !picked.isEmpty()) {
            callback.onContactsSelected(picked, objects, picked.size(), getArguments());
        }
    }
}
