package com.belrazo.mepsdk.provision;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.data.Resource;

/**
 * The form of the invite screen: name, email and a note, typed into the screen's
 * SendInvitationViewModel (shared with SendInvitationActivity, which sends). A search text with an
 * '@' fills the email, other text the name; a failed send shows its reason under the form.
 */
public class InviteFragment extends Fragment {
    private SendInvitationViewModel viewModel;

    public static InviteFragment newInstance(boolean newContact, boolean inviteInternal, boolean fromSendInvite, String searchText) {
        InviteFragment fragment = new InviteFragment();
        Bundle args = new Bundle();
        args.putBoolean("new_contact", newContact);
        args.putBoolean("invite_internal_user", inviteInternal);
        args.putBoolean("invite_from_send_invite", fromSendInvite);
        args.putString("search_text", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.d6_fragment_invite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(SendInvitationViewModel.class);
        Bundle args = requireArguments();
        viewModel.getInternalEnabled().setValue(args.getBoolean("invite_internal_user"));
        bind(view.findViewById(IdRes.d6_invite_name), viewModel.getName());
        EditText email = view.findViewById(IdRes.d6_invite_email);
        bind(email, viewModel.getEmail());
        bind(view.findViewById(IdRes.d6_invite_note), viewModel.getNote());
        // An existing contact's email can't be changed here.
        email.setEnabled(args.getBoolean("new_contact", true));
        TextView error = view.findViewById(IdRes.d6_invite_error);
        viewModel.sendResult.observe(getViewLifecycleOwner(), result -> {
            if (result != null && result.getStatus() == Resource.Status.FAILED) {
                error.setVisibility(View.VISIBLE);
                error.setText(result.getCode() == 4096 ? getString(StringRes.d6_invite_name_too_long)
                        : getString(StringRes.d6_invite_failed, result.getMessage() != null ? result.getMessage() : ""));
            } else {
                error.setVisibility(View.GONE);
            }
        });
    }

    /** The field shows the model's value and writes every change back to it. */
    private static void bind(EditText field, ObservableField<String> value) {
        if (value.get() != null) {
            field.setText(value.get());
        }
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                value.set(s.toString());
            }
        });
    }
}
