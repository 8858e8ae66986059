package clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.ActivityNavigator;

import app.config.StringRes;
import app.core.AppContext;

/** The org admin's settings link of the profile: opens the org's admin console on the portal. */
public class SettingsLinkAFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String url = AppContext.getConfig().getBaseUrl() + "/admin";
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                new String[]{getString(StringRes.i_admin_console), url}));
        list.setOnItemClickListener((parent, view, position, id) -> ActivityNavigator.openUrl(requireContext(), url));
        return list;
    }
}
