package app.flows;

import app.model.BinderMember;
import app.model.UserBinder;

import java.util.List;

/** Hears the client's team as SignupPresenter loads it. */
public interface BadgeListener {
    void onBadgesChanged(List<Badge> list);

    void onLoaded();

    void onRefreshed();

    void onEmpty();

    void onCleared();

    void onTagChanged(String tag);

    void onStarted();

    void onMemberAdded(BinderMember bm);

    void onBinderChanged(String s, UserBinder userBinder, BinderMember bm);
}
