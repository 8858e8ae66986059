package com.belrazo.binder.ui.vo;

import app.model.Account;

import org.parceler.Parcel;

@Parcel
public class AccountVO extends EntityVO {

    public static AccountVO fromAccount(Account account) {
        AccountVO vo = new AccountVO();
        vo.setObjectId(account.getObjectId());
        vo.setItemId(account.getItemId());
        return vo;
    }

    public Account toAccount() {
        return getObjectId() == null ? null : new Account(getObjectId(), getItemId());
    }
}
