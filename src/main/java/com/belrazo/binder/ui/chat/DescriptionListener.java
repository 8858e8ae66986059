package com.belrazo.binder.ui.chat;

/** Told the description typed in a DescriptionDialog when the user saves it. */
public interface DescriptionListener {
    void onDescriptionSaved(String description);
}
