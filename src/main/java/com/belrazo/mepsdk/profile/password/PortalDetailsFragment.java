package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** The portals an email or phone belongs to: looked up with the service, then handed to the listener. */
public class PortalDetailsFragment extends Fragment {
    public static final String TAG = "PortalDetailsFragment";

    public interface Listener {
        void onPortalsLoaded(List<String> portals);
    }

    private Listener listener;

    public static PortalDetailsFragment newInstance(String email, String domain, boolean isSamlSSO, Listener listener) {
        PortalDetailsFragment fragment = new PortalDetailsFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("domain", domain);
        args.putBoolean("is_saml_sso", isSamlSSO);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(requireArguments().getString("email"));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String email = requireArguments().getString("email");
        List<String> portals = new ArrayList<>();
        ApiResponse found = ClientFactory.getApiClient().send(new ApiRequest("QUERY_ACCOUNT").addParam("login", email), null);
        if (found.isSuccess()) {
            portals.addAll(found.getData().getStringList("orgs"));
        }
        if (listener != null) {
            listener.onPortalsLoaded(portals);
        }
    }
}
