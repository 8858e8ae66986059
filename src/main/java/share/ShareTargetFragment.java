package share;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.chat.ChatPresenter;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.model.UserBinder;
import base.BaseFragment;

/**
 * Where content shared in from another app lands (ShareIntentHandler opens it): the person's
 * conversations, and the one tapped gets the shared text as a message ("extra_open_in_share_text")
 * or else the shared files (AppContext.getShareManager()) uploaded into it.
 */
public class ShareTargetFragment extends BaseFragment {
    static final String EXTRA_TEXT = "extra_open_in_share_text";

    private final List<UserBinder> conversations = new ArrayList<>();
    private RecyclerView list;
    private ChatPresenter sender;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_share_target, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(IdRes.share_target_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ConversationAdapter());
        BinderService.getInstance().makeUserBindersInteractor().listContacts(true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> result) {
                conversations.clear();
                if (result != null) {
                    conversations.addAll(result);
                }
                if (list != null && list.getAdapter() != null) {
                    list.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                showFailure();
            }
        });
    }

    /** Sends what was shared into binder, then closes the screen. */
    void shareInto(UserBinder binder) {
        sender = new ChatPresenter();
        sender.attachBinder(binder);
        String text = getArguments() != null ? getArguments().getString(EXTRA_TEXT) : null;
        if (text != null && !text.isEmpty()) {
            sender.sendComment(text);
        } else {
            List<Uri> uris = AppContext.getShareManager().takeSharedUris();
            if (uris.isEmpty()) {
                showFailure();
                return;
            }
            sender.sendUris(null, uris);
        }
        Activity activity = requireActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private void showFailure() {
        if (getContext() != null) {
            Toast.makeText(getContext(), StringRes.share_target_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sender != null) {
            sender.unbindView();
        }
    }

    private final class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_share_target, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            UserBinder binder = conversations.get(position);
            ((TextView) holder.itemView.findViewById(IdRes.share_target_name)).setText(binder.getName());
            holder.itemView.setOnClickListener(v -> shareInto(binder));
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }
    }
}
