package clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.meet.UserTeamsInteractor;
import app.meet.ResultCallback;
import app.model.Team;

/** The org admin's view of the groups: every team the service lists for the org, by name. */
public class GroupPickerFragment extends Fragment {
    private ListView listView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        new UserTeamsInteractor().fetchTeams(new ResultCallback<Collection<Team>>() {
            @Override
            public void onCompleted(Collection<Team> teams) {
                List<String> names = new ArrayList<>();
                if (teams != null) {
                    for (Team team : teams) {
                        names.add(team.getName());
                    }
                }
                if (listView != null && getContext() != null) {
                    listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
                }
            }
        });
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }
}
