/*
 * Empty subclass of MXStackActivity that adds no behaviour of its own.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

public class MXSignActivity extends MXStackActivity {
}
