/*
 * Bundles the arguments of a search command into one immutable value that implements Command: a
 * request config, a comment as context, paging by offset and limit, a keyword and email filter, an
 * item list, an access level, a text payload and the callback that receives the result.
 */
package app.meet;

import command.Command;

import app.model.Comment;

import app.access.AccessLevel;

import app.flow2.TextMessagePayload;

import java.util.List;

public final class SearchParams implements Command {

    public final RequestConfig config;
    public final Comment context;
    public final int offset;
    public final int limit;
    public final String keyword;
    public final String email;
    public final List items;
    public final AccessLevel profile;
    public final TextMessagePayload permissions;
    public final ResultCallback callback;

    /**
     * Stores each argument as given, with no null checks or range checks; the items list reference
     * is kept, not copied, so later changes by the caller are visible here.
     */
    public SearchParams(RequestConfig config, Comment context, int offset, int limit, String keyword, String email, List items, AccessLevel profile, TextMessagePayload permissions, ResultCallback callback) {
        this.config = config;
        this.context = context;
        this.offset = offset;
        this.limit = limit;
        this.keyword = keyword;
        this.email = email;
        this.items = items;
        this.profile = profile;
        this.permissions = permissions;
        this.callback = callback;
    }

}
