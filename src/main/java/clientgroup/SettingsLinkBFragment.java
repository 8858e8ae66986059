package clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

import app.model.Account;

/** The linked accounts of the profile's settings: tapping one makes it the current account. */
public class SettingsLinkBFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<Account> accounts = AccountManager.getInstance().getAccounts();
        List<String> names = new ArrayList<>();
        for (Account a : accounts) {
            names.add(a.getEmail() != null ? a.getEmail() + " (" + a.getDomain() + ")" : a.getDomain());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            AccountManager.getInstance().switchAccount(accounts.get(position), null);
            requireActivity().finish();
        });
        return list;
    }
}
