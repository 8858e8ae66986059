package com.belrazo.mepsdk.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.talmelor.summitven.R;

import java.util.ArrayList;
import java.util.List;

import accountdelete.AccountDeleteListener;
import app.config.FeatureFlags;
import app.model.Account;

/** The accounts signed in on this device: tap one to switch to it, or go on to edit them. */
public class SwitchAccountFragment extends Fragment {

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c_fragment_accounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Account> accounts = new ArrayList<>(AccountManager.getInstance().getAccounts());
        List<String> names = new ArrayList<>();
        for (Account a : accounts) {
            names.add(a.getDisplayName() + " (" + a.getDomain() + ")");
        }
        ListView list = view.findViewById(R.id.list_accounts);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> switchTo(accounts.get(position)));
        view.findViewById(R.id.btn_add_account).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), BinderNavigator.getActivityClass(AddAccountActivity.class))));
        view.findViewById(R.id.btn_edit_accounts).setOnClickListener(v -> {
            if (getActivity() instanceof AccountDeleteListener) {
                ((AccountDeleteListener) getActivity()).onEditAccount();
            }
        });
    }

    private void switchTo(Account account) {
        AccountManager.getInstance().switchAccount(account, new AccountManager.SwitchCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
            }

            @Override
            public void onLoggedOut(Account account) {
                AccountManager.getInstance().showLoggedOutDialog(requireActivity(), account);
            }

            @Override
            public void onAccountRemoved(Account account) {
            }

            @Override
            public void onSwitched(Account previous, Account current) {
                FeatureFlags.openMainPage(requireContext());
                requireActivity().finish();
            }
        });
    }
}
