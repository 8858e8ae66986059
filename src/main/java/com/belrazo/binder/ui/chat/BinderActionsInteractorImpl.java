package com.belrazo.binder.ui.chat;

import command.Command;

/** A pre-action held for a third-party handler, which carries it on or drops it. */
public class BinderActionsInteractorImpl {
    private final Command command;

    public BinderActionsInteractorImpl(Command command) {
        this.command = command;
    }
}
