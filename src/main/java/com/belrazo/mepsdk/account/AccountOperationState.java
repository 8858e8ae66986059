package com.belrazo.mepsdk.account;

import app.model.Account;

/**
 * What just happened to the accounts on this device: the current one was switched to another,
 * logged out, or deleted; lastAccount is the account it happened to.
 */
public class AccountOperationState {
    public enum Type { SWITCHED, LOGGEDOUT, DELETED }

    /** The same kinds as Type, under the name some screens use. */
    public enum State { SWITCHED, LOGGEDOUT, DELETED }

    private final Type type;
    private final Account lastAccount;

    public AccountOperationState(Type type, Account lastAccount) {
        this.type = type;
        this.lastAccount = lastAccount;
    }

    public Type getType() {
        return type;
    }

    public State getState() {
        return State.valueOf(type.name());
    }

    public Account getAccount() {
        return lastAccount;
    }

    public Account getLastAccount() {
        return lastAccount;
    }
}
