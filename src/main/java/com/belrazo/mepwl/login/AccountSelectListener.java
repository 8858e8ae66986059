/*
 * Callback through which the caller receives the Group2 account the user picked.
 */
package com.belrazo.mepwl.login;

import app.model.Group2;

public interface AccountSelectListener {

    public void onAccountSelected(Group2 account);
}
