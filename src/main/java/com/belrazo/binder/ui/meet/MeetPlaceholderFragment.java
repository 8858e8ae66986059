/*
 * Shows a fixed placeholder layout as a fragment. onCreateView inflates meet_placeholder_fragment
 * without attaching it to the container and stores it in BaseFragment's rootView. onViewCreated
 * adds nothing to the base behaviour.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.config.LayoutRes;

import base.BaseFragment;

public class MeetPlaceholderFragment extends BaseFragment {

    public MeetPlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.meet_placeholder_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
