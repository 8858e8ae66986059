package com.belrazo.mepsdk.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.talmelor.summitven.R;

import java.util.ArrayList;
import java.util.List;

import app.meet.ResultCallback;
import app.model.Account;

/** Removes accounts from this device: tap one to sign it out and take it off the list. */
public class EditAccountFragment extends Fragment {

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c_fragment_accounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_edit_accounts).setVisibility(View.GONE);
        show(view.findViewById(R.id.list_accounts));
    }

    private void show(ListView list) {
        List<Account> accounts = new ArrayList<>(AccountManager.getInstance().getAccounts());
        List<String> names = new ArrayList<>();
        for (Account a : accounts) {
            // a tap removes the account: its row says so
            names.add(getString(R.string.wl_remove_account_x, a.getDisplayName() + " (" + a.getDomain() + ")"));
        }
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) ->
                AccountManager.getInstance().unlinkLocal(accounts.get(position), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        show(list);
                    }
                }));
    }
}
