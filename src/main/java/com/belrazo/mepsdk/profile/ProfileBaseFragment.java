package com.belrazo.mepsdk.profile;

import base.BaseFragment;

/** Base of the fragments the profile details screen stacks (its toolbar, client groups ...). */
public class ProfileBaseFragment extends BaseFragment {
}
