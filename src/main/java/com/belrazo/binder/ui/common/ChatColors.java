package com.belrazo.binder.ui.common;

/** Badge colours of chat types; the first is the default. */
public final class ChatColors {
    public static final String[] COLORS = {"#1E5AA8", "#2BA889", "#E2893B", "#8E5CC4", "#D9475C"};

    private ChatColors() {
    }
}
