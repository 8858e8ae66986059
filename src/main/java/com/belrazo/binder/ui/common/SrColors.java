package com.belrazo.binder.ui.common;

/** The palette service-request channels take their badge colours from, in order. */
public final class SrColors {
    public static final String[] colors = {"#2BA889", "#1E5AA8", "#E2893B", "#8E5CC4", "#D9475C"};

    private SrColors() {
    }
}
