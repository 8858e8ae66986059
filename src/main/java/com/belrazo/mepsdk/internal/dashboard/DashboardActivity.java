package com.belrazo.mepsdk.internal.dashboard;

import com.belrazo.mepsdk.internal.landing.MainActivity;

/** The home screen under the dashboard name: the landing screen with its tabs. */
public class DashboardActivity extends MainActivity {
}
