package com.belrazo.binder.ui.vo;

import app.model.Account;
import com.belrazo.mepsdk.account.AccountManager;

import org.parceler.Parcel;

/** An account by its portal domain (the key AccountManager keeps it under) and its object ids. */
@Parcel
public class AccountVO extends EntityVO {
    String domain;

    public static AccountVO fromAccount(Account account) {
        AccountVO vo = new AccountVO();
        vo.setObjectId(account.getObjectId());
        vo.setItemId(account.getItemId());
        vo.domain = account.getDomain();
        return vo;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Account toAccount() {
        Account account = AccountManager.getInstance().getAccount(domain);
        if (account == null && getObjectId() != null) {
            account = new Account(getObjectId(), getItemId());
        }
        return account;
    }
}
