package com.belrazo.mepsdk.timeline;

import app.model.UserBinder;

import app.util.BinderUtil;

import app.text.StringUtil;

public abstract class ChatBase {
    protected final UserBinder chat;

    private String name;
    private Boolean privileged;

    ChatBase(UserBinder chat) {
        this.chat = chat;
    }

    void init() {
        if (StringUtil.isEmpty(name)) {
            name = BinderUtil.getBinderDisplayTitle(chat);
        }
    }

    final String getName() {
        if (StringUtil.isEmpty(name)) {
            name = BinderUtil.getBinderDisplayTitle(chat);
        }

        return name;
    }

    final boolean isPrivileged() {
        if (privileged == null) {
            privileged = chat.isExternal() || chat.isRelation() || BinderUtil.isMultiPartyBinder(chat);
        }

        return privileged;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj instanceof ChatBase) {
            ChatBase wrapper = (ChatBase) obj;
            return chat.equals(wrapper.chat);
        }

        return false;
    }

    String getId() {
        return chat.getBoardId();
    }

    final boolean matchesChat(UserBinder chat) {
        return this.chat.equals(chat);
    }

    public final boolean isArchived() {
        return chat.isBoardType100();
    }

    public UserBinder getChat() {
        return chat;
    }

    public UserBinder getBinder() {
        return chat;
    }

    public UserBinder getUserBinder() {
        return chat;
    }

    public UserBinder userBinder() {
        return chat;
    }

    public String getBinderId() {
        return chat.getBoardId();
    }

    public String getTitle() {
        return getName();
    }

    @Override
    public final int hashCode() {
        return chat.hashCode();
    }
}
