package clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;

import app.config.StringRes;

/** The security settings of the profile: changing the password. */
public class SettingsLinkCFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new String[]{getString(StringRes.changePassword)}));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(ChangePasswordActivity.createIntent(requireContext(), 2000)));
        return list;
    }
}
