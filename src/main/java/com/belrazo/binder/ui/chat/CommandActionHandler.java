package com.belrazo.binder.ui.chat;

import command.Command;

/** Carries the command a file action was raised for back to the host's FlowHandler. */
public class CommandActionHandler {
    private final Command command;

    public CommandActionHandler(Command command) {
        this.command = command;
    }
}
