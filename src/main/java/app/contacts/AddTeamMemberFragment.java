package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserTeamVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.StringRes;
import app.meet.UserTeamsInteractor;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.Team;
import app.model.UserRelation;
import parcel.ParcelUtils;

/**
 * Adds a member to a team (the team detail's "add member" row): lists the signed-in user's
 * contacts; the one tapped is put in the team (the "UserTeamVO" argument) and the screen goes back.
 */
public class AddTeamMemberFragment extends Fragment {
    public static final String TAG = "AddTeamMemberFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserTeamVO vo = getArguments() == null ? null : ParcelUtils.unwrap(getArguments().getParcelable(UserTeamVO.NAME));
        final Team team = vo == null ? null : vo.toUserTeam();
        final List<UserRelation> contacts = SessionManager.getInstance().getContacts();
        List<String> names = new ArrayList<>();
        for (UserRelation contact : contacts) {
            names.add(contact.getDisplayName());
        }
        ListView list = new ListView(inflater.getContext());
        list.setBackgroundColor(0xFFFFFFFF);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (team == null) {
                return;
            }
            // UserTeamsInteractor's removeMembers is the call that puts users in a team (GROUP_INVITE).
            new UserTeamsInteractor().removeMembers(Collections.singletonList(contacts.get(position).getUserId()), team,
                    new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (isAdded()) {
                                getParentFragmentManager().popBackStack();
                                // the team detail under this screen draws its view again, which loads its members again
                                for (Fragment f : getParentFragmentManager().getFragments()) {
                                    if (f instanceof TeamDetailFragment) {
                                        getParentFragmentManager().beginTransaction().detach(f).commit();
                                        getParentFragmentManager().beginTransaction().attach(f).commit();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError3(int code, String message) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), StringRes.e2_add_team_member_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        });
        return list;
    }
}
