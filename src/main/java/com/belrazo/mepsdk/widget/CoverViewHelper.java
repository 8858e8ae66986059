package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import androidx.collection.ArraySet;

import com.belrazo.binder.ui.util.DimensionUtils;
import com.belrazo.binder.ui.util.ThemeUtils;
import com.belrazo.util.Log;

import app.core.AppContext;

import branding.BrandingManager;

import core.BinderUtils;
import core.SessionContext;

import app.links.FeatureChecks;

import format.NameFormatter;

import app.meet.BinderListInteractor;
import app.meet.BrandingSource;
import app.meet.BrandingSourceImpl;
import app.meet.UserTeamsInteractor;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.model.Account2;
import app.model.BinderMember;
import app.model.Contact;
import model.Entity;
import app.model.Item;
import app.model.Room;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;

import app.config.ColorRes;
import color.ColorUtils2;
import app.config.ResourceIds;

import app.util.AvatarUtil;
import app.util.BinderUtil;
import app.util.ItemLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CoverViewHelper {
    private static final String TAG = "k";
    private static final Comparator<BinderMember> TIME_COMPARATOR = (first, second) -> compareByTime(first, second);

    private static abstract class BaseCoverLoader implements Item.DownloadCallback {
        final Set<String> pendingKeys = new ArraySet<>(3);
        final MXCoverView view;

        BaseCoverLoader(MXCoverView mxCoverView) {
            this.view = mxCoverView;
        }

        @Override
        public void onDownloadComplete(String str, String str2) {
            if (getKey().equals(this.view.getTag())) {
                load();
            }
        }

        @Override
        public void onDownloadFailed(String str, int i, String str2) {
            Log.d(CoverViewHelper.TAG, "Download(tag={}) failed(code={}, msg={})!", getKey(), Integer.valueOf(i), str2);
        }

        @Override
        public void onDownloadProgress(String str, long j, long j2) {
        }

        abstract String getKey();

        abstract void load();

        void markLoaded(String str) {
            this.pendingKeys.remove(str);
        }

        void markPending(String str) {
            this.pendingKeys.add(str);
        }

        // True once the key has left the set again, e.g. when the download callback already ran.
        boolean isPending(String str) {
            return !this.pendingKeys.contains(str);
        }
    }

    private static abstract class BitmapCoverLoader extends BaseCoverLoader {
        boolean preferCache;
        final User entity;

        abstract void fetch();

        abstract MXCoverView.Cover createIcon();

        abstract String getPath();

        BitmapCoverLoader(MXCoverView mxCoverView, User user) {
            super(mxCoverView);
            this.entity = user;
        }

        @Override
        void load() {
            String key = getKey();
            MXCoverView.Cover createIcon;
            String path = getPath();
            if (!TextUtils.isEmpty(path)) {
                markLoaded(key);
                MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                builder.setFile(new File(path));
                createIcon = builder.build();
            } else {
                markPending(key);
                fetch();
                if (isPending(key)) {
                    return;
                } else {
                    createIcon = createIcon();
                }
            }
            User user = this.entity;
            this.view.setCover(createIcon, user != null ? CoverViewHelper.statusLabelResId(user.getStatus()) : 0, 0, this.preferCache);
        }
    }

    private static final class SingleItemCoverLoader extends BaseCoverLoader {
        private Float radius;
        private Integer tint;
        final User item;
        final Integer size;
        final User fallbackItem;
        final int placeholderSize;

        @Override
        String getKey() {
            User user = this.item;
            return user != null ? user.getUserId() : null;
        }

        @Override
        void load() {
            String str;
            int resolveCoverStyle;
            String key = getKey();
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            User user = this.item;
            if (user == null || user.isDeleted() || TextUtils.isEmpty(this.item.getObjectId())) {
                builder.setResource(ResourceIds.defaultAvatar);
            } else if (this.item.hasAvatar()) {
                resolveCoverStyle = CoverViewHelper.resolveCoverStyle(this.item, this.size);
                if (resolveCoverStyle == 4) {
                    str = this.item.getAvatarPath();
                } else if (resolveCoverStyle == 2) {
                    str = this.item.getMediumAvatarPath();
                } else {
                    str = this.item.getSmallAvatarPath();
                }
                if (TextUtils.isEmpty(str)) {
                    markPending(key);
                    if (resolveCoverStyle == 4) {
                        this.item.download(this);
                    } else if (resolveCoverStyle == 2) {
                        this.item.downloadMedium(this);
                    } else {
                        this.item.downloadSmall(this);
                    }
                    if (isPending(key)) {
                        return;
                    }
                    builder.setResource(ResourceIds.defaultAvatar);
                } else {
                    markLoaded(key);
                    builder.setFile(new File(str));
                }
            } else {
                Uri uri = AvatarUtil.getAvatarUri(this.item);
                if (uri == null) {
                    builder.setResource(ResourceIds.defaultAvatar);
                } else {
                    builder.setUri(uri);
                }
            }
            User user2 = this.fallbackItem;
            resolveCoverStyle = user2 != null ? CoverViewHelper.statusLabelResId(user2.getStatus()) : 0;
            Float f = this.radius;
            if (f == null || this.tint == null) {
                this.view.setCover(builder.build(), resolveCoverStyle, this.placeholderSize, false);
            } else {
                this.view.setCoverWithStyle(builder.build(), f, this.tint);
            }
        }

        private SingleItemCoverLoader(User user, MXCoverView mxCoverView, Integer num, User user2, int i) {
            super(mxCoverView);
            this.item = user;
            this.size = num;
            this.fallbackItem = user2;
            this.placeholderSize = i;
            mxCoverView.setTag(getKey());
        }

        SingleItemCoverLoader(User user, MXCoverView mxCoverView, User user2) {
            this(user, mxCoverView, null, user2, 0);
        }

        SingleItemCoverLoader(MXCoverView mxCoverView, User user, Integer num) {
            this(user, mxCoverView, num, null, 0);
        }

        SingleItemCoverLoader(User user, MXCoverView mxCoverView, int i) {
            this(user, mxCoverView, null, null, i);
        }
    }

    private static final class UrlCoverLoader extends BaseCoverLoader {
        private BinderListInteractor downloader = new UserTeamsInteractor();
        private final String key;
        private final boolean hasUrl;
        private String path;

        @Override
        String getKey() {
            return this.key;
        }

        @Override
        void load() {
            String key = getKey();
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            if (this.hasUrl) {
                if (TextUtils.isEmpty(this.path)) {
                    markPending(key);
                    this.downloader.updateName(this.key, this);
                    if (isPending(key)) {
                        return;
                    }
                    builder.setResource(ResourceIds.defaultTeamAvatar);
                } else {
                    markLoaded(key);
                    builder.setFile(new File(this.path));
                }
            } else {
                markLoaded(key);
                builder.setResource(ResourceIds.defaultTeamAvatar);
            }
            this.view.setCover(builder.build(), 0, 0, true);
        }

        private UrlCoverLoader(Team team, MXCoverView mxCoverView) {
            super(mxCoverView);
            this.key = team.getTeamId();
            this.hasUrl = team.hasAvatar();
            this.path = team.getAvatarPath();
            mxCoverView.setTag(getKey());
        }

        private UrlCoverLoader(String str, MXCoverView mxCoverView) {
            super(mxCoverView);
            this.key = str;
            this.hasUrl = true;
            this.path = null;
            mxCoverView.setTag(getKey());
        }

        @Override
        public void onDownloadComplete(String str, String str2) {
            if (getKey().equals(this.view.getTag())) {
                this.path = str2;
                if (!TextUtils.isEmpty(str2)) {
                    load();
                }
            }
        }
    }

    private static final class CurrentUserCoverLoader extends BitmapCoverLoader {
        private BrandingSource avatarSource = new BrandingSourceImpl();

        CurrentUserCoverLoader(MXCoverView mxCoverView, boolean z) {
            super(mxCoverView, null);
            this.preferCache = z;
            mxCoverView.setTag(getKey());
        }

        @Override
        MXCoverView.Cover createIcon() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            builder.setText(NameFormatter.getInitials(SessionContext.getInstance().getUser().getName()));
            builder.setBackground(CoverViewHelper.createRoundedBackground(this.view));
            return builder.build();
        }

        @Override
        void fetch() {
            this.avatarSource.downloadColorSquareLogo(this);
        }

        @Override
        String getKey() {
            Entity currentUser = SessionManager.getInstance().getCurrentUser();
            return currentUser != null ? currentUser.getUniqueId() : null;
        }

        @Override
        String getPath() {
            return this.avatarSource.getColorSquareLogoPath();
        }
    }

    private static final class BinderFileCoverLoader extends BitmapCoverLoader {
        final UserBinder binder;

        BinderFileCoverLoader(UserBinder userBinder, MXCoverView mxCoverView, User user) {
            super(mxCoverView, user);
            this.binder = userBinder;
            mxCoverView.setTag(getKey());
        }

        @Override
        MXCoverView.Cover createIcon() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            builder.setFile(new File(BrandingManager.getInstance().getBinderCoverPath()));
            return builder.build();
        }

        @Override
        String getKey() {
            return this.binder.getBinderId();
        }

        @Override
        void fetch() {
            this.binder.download(this);
        }

        @Override
        String getPath() {
            return this.binder.getCoverPath();
        }
    }

    private static final class ItemGridCoverLoader extends BaseCoverLoader {
        final List<? extends User> items;
        final boolean summarized;
        final int total;
        final boolean hasMore;
        final int maxVisible;
        final int slotIndex;
        final boolean useAltPlaceholder;

        private void bindItem(MXCoverView.CoverBuilder builder, User user) {
            String str;
            String key = user.getUserId();
            if (user.isDeleted()) {
                builder.setResource(ResourceIds.defaultAvatar);
            } else if (user.hasAvatar()) {
                str = user.getAvatarPath();
                if (TextUtils.isEmpty(str)) {
                    markPending(key);
                    user.download(this);
                    if (isPending(key)) {
                        return;
                    }
                    builder.setResource(ResourceIds.defaultAvatar);
                } else {
                    markLoaded(key);
                    builder.setFile(new File(str));
                }
            } else {
                Uri uri = AvatarUtil.getAvatarUri(user);
                if (uri == null) {
                    builder.setResource(ResourceIds.defaultAvatar);
                } else {
                    builder.setUri(uri);
                }
            }
        }

        private void bindPage(MXCoverView.CoverBuilder builder, BinderMember binderMember) {
            Team team = binderMember.getTeam();
            if (team == null || team.getType() != 20) {
                builder.setResource(CoverViewHelper.initialsResId(team == null ? null : team.getTeamId()));
                return;
            }
            String id = binderMember.getId();
            String avatarPath;
            if (team.hasAvatar()) {
                avatarPath = team.getAvatarPath();
                if (TextUtils.isEmpty(avatarPath)) {
                    markPending(id);
                    team.downloadAvatar(this);
                    if (isPending(id)) {
                        return;
                    }
                    builder.setResource(ResourceIds.defaultTeamAvatar);
                    return;
                }
                markLoaded(id);
                builder.setFile(new File(avatarPath));
                return;
            }
            markLoaded(id);
            builder.setResource(ResourceIds.defaultTeamAvatar);
        }

        @Override
        String getKey() {
            StringBuilder stringBuilder = new StringBuilder();
            for (User user : this.items) {
                if (!(user instanceof BinderMember) || !((BinderMember) user).isTeam()) {
                    stringBuilder.append(user.getUserId());
                } else {
                    stringBuilder.append(user.getId());
                }
            }
            return stringBuilder.toString();
        }

        @Override
        void load() {
            List<MXCoverView.Cover> arrayList = new ArrayList<>(4);
            String key;
            BinderMember binderMember;
            for (User user : this.items) {
                user.getUserId();
                MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                if (user.isPlaceholder()) {
                    builder.setResource(this.useAltPlaceholder ? FeatureChecks.getAltPlaceholderResId() : FeatureChecks.getPlaceholderResId());
                } else if (user instanceof BinderMember) {
                    binderMember = (BinderMember) user;
                    if (binderMember.isTeam()) {
                        bindPage(builder, binderMember);
                    } else {
                        bindItem(builder, user);
                    }
                } else {
                    bindItem(builder, user);
                }
                arrayList.add(builder.build());
                if (arrayList.size() == 4) {
                    break;
                }
            }
            if (this.summarized) {
                if (this.hasMore) {
                    int size = this.total - this.items.size();
                    if (size > 0) {
                        if (size > this.maxVisible) {
                            key = this.maxVisible + "+";
                        } else {
                            key = "+" + size;
                        }
                        MXCoverView.CoverBuilder counterBuilder = new MXCoverView.CoverBuilder();
                        counterBuilder.setText(key);
                        arrayList.add(counterBuilder.build());
                    }
                }
                this.view.setCovers(arrayList, this.slotIndex);
            } else {
                this.view.setCovers(arrayList, this.slotIndex);
            }
        }

        private ItemGridCoverLoader(MXCoverView mxCoverView, List<? extends User> list, boolean z, int i, boolean z2, int i2, int i3, boolean z3) {
            super(mxCoverView);
            this.items = list;
            this.summarized = z;
            this.total = i;
            this.hasMore = z2;
            this.maxVisible = i2;
            this.slotIndex = i3;
            this.useAltPlaceholder = z3;
            mxCoverView.setTag(getKey());
        }

        static ItemGridCoverLoader forSummary(MXCoverView mxCoverView, List<? extends User> list, int i, boolean z, int i2, boolean z2) {
            return new ItemGridCoverLoader(mxCoverView, list, true, i, z, i2, 0, z2);
        }

        static ItemGridCoverLoader forGrid(MXCoverView mxCoverView, List<User> list, int i) {
            return new ItemGridCoverLoader(mxCoverView, list, false, list.size(), false, 9, i, false);
        }
    }

    private static final class ConversationCoverLoader extends BitmapCoverLoader {
        final Room conversation;

        ConversationCoverLoader(Room room, MXCoverView mxCoverView, User user) {
            super(mxCoverView, user);
            this.conversation = room;
            mxCoverView.setTag(getKey());
        }

        @Override
        MXCoverView.Cover createIcon() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            builder.setFile(new File(BrandingManager.getInstance().getBinderCoverPath()));
            return builder.build();
        }

        @Override
        String getKey() {
            return this.conversation.getObjectId();
        }

        @Override
        void fetch() {
            this.conversation.download(this);
        }

        @Override
        String getPath() {
            return this.conversation.getCoverPath();
        }
    }

    private static final class BinderBadgeCoverLoader extends IconCoverLoader {
        private final UserBinder binder;
        private final Workflow status;
        private final boolean showBadge;

        @Override
        void applyStyle(MXCoverView.BinderCover binderCover) {
            if (!this.showBadge) {
                return;
            }
            Context context = AppContext.getContext();
            boolean nightMode = ThemeUtils.isNightMode(context);
            int totalSteps = 0;
            int currentStep;
            int socialType;
            if (this.status != null) {
                totalSteps = this.status.getTotalSteps();
                currentStep = this.status.getCurrentStep();
                if (currentStep != 0) {
                    socialType = this.status.getStatus();
                } else {
                    socialType = -1;
                }
            } else {
                currentStep = 0;
                socialType = 10;
            }
            binderCover.setBorder(CoverViewHelper.themeBackgroundColor(socialType, nightMode), DimensionUtils.dpToPx(context, 2.0f));
            if (socialType == 10) {
                int color = ColorUtils2.getColor(this.view, ColorRes.coverBackground);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(color);
                gradientDrawable.setCornerRadius(DimensionUtils.dpToPx(context, 4.0f));
                gradientDrawable.setStroke(DimensionUtils.dpToPx(context, 2.0f), ColorUtils2.getColor(this.view, ColorRes.coverBorder));
                binderCover.setBadge(color, totalSteps, currentStep, gradientDrawable);
            } else if (socialType != -1) {
                binderCover.setBadgeResource(CoverViewHelper.themeTextColor(socialType, nightMode));
            }
        }

        BinderBadgeCoverLoader(MXCoverView mxCoverView, UserBinder userBinder) {
            this(mxCoverView, userBinder, false);
        }

        BinderBadgeCoverLoader(MXCoverView mxCoverView, UserBinder userBinder, boolean z) {
            super(mxCoverView);
            this.binder = userBinder;
            this.status = userBinder.getWorkflow();
            this.showBadge = z;
            mxCoverView.setTag(getKey());
        }

        @Override
        String getKey() {
            return this.binder.getBinderId();
        }

        @Override
        void fetch() {
            this.binder.download(this);
        }

        @Override
        String getPath() {
            return this.binder.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return this.binder.hasCover();
        }
    }

    private static final class AvatarNameCoverLoader extends BitmapCoverLoader {
        private String fetchedName;
        final UserBinder binder;

        AvatarNameCoverLoader(UserBinder userBinder, MXCoverView mxCoverView, User user) {
            super(mxCoverView, user);
            this.binder = userBinder;
            mxCoverView.setTag(getKey());
        }

        @Override
        String getKey() {
            return this.binder.getBinderId();
        }

        @Override
        MXCoverView.Cover createIcon() {
            MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
            builder.setResource(ResourceIds.defaultSocialCover);
            return builder.build();
        }

        @Override
        void fetch() {
            Contact contact = ItemLookup.findContact(this.binder.getSocialId());
            if (contact != null) {
                SessionManager.getInstance().fetchAvatarPath("" + contact.getUserId(), new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String str) {
                        if (AvatarNameCoverLoader.this.getKey().equals(AvatarNameCoverLoader.this.view.getTag())) {
                            AvatarNameCoverLoader.this.fetchedName = str;
                            AvatarNameCoverLoader.this.load();
                        }
                    }

                    @Override
                    public void onError3(int i, String str) {
                    }
                });
            }
        }

        @Override
        String getPath() {
            return this.fetchedName;
        }
    }

    private static final class ConversationIconCoverLoader extends IconCoverLoader {
        private final Room conversation;

        ConversationIconCoverLoader(MXCoverView mxCoverView, Room room) {
            super(mxCoverView);
            this.conversation = room;
            mxCoverView.setTag(getKey());
        }

        @Override
        String getKey() {
            return this.conversation.getObjectId();
        }

        @Override
        void fetch() {
            this.conversation.download(this);
        }

        @Override
        String getPath() {
            return this.conversation.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return this.conversation.hasCover();
        }
    }

    private static abstract class IconCoverLoader extends BaseCoverLoader {
        void applyStyle(MXCoverView.BinderCover binderCover) {
        }

        abstract void fetch();

        abstract String getPath();

        abstract boolean needsFetch();

        IconCoverLoader(MXCoverView mxCoverView) {
            super(mxCoverView);
        }

        @Override
        void load() {
            String key = getKey();
            String path = getPath();
            MXCoverView.BinderCover binderCover;
            if (!TextUtils.isEmpty(path)) {
                markLoaded(key);
                binderCover = new MXCoverView.BinderCover(new File(path), ResourceIds.defaultBinderCover);
            } else {
                if (needsFetch()) {
                    markPending(key);
                    fetch();
                    if (isPending(key)) {
                        return;
                    }
                }
                binderCover = new MXCoverView.BinderCover(null, ResourceIds.defaultBinderCover);
            }
            applyStyle(binderCover);
            this.view.setBinderCover(binderCover);
        }
    }

    /** A loaded board's cover, as its conversation shows it. */
    public static void loadBinderCoverSimple(MXCoverView mxCoverView, Room room) {
        loadConversationCover(mxCoverView, room);
    }

    public static void loadBinderCoverSimple(MXCoverView mxCoverView, UserBinder userBinder) {
        loadBinderCoverWithOwner(mxCoverView, userBinder, null);
    }

    public static void loadUrlCover(MXCoverView mxCoverView, String str) {
        new UrlCoverLoader(str, mxCoverView).load();
    }

    public static void loadThreeItems(MXCoverView mxCoverView, List<User> list) {
        if (list.size() > 3) {
            list = list.subList(0, 3);
        }
        ItemGridCoverLoader.forGrid(mxCoverView, list, 0).load();
    }

    public static void loadCurrentUserCover(MXCoverView mxCoverView, boolean z) {
        new CurrentUserCoverLoader(mxCoverView, z).load();
    }

    public static void loadBinderIcon(MXCoverView mxCoverView, UserBinder userBinder) {
        if (userBinder != null) {
            new BinderBadgeCoverLoader(mxCoverView, userBinder).load();
        } else {
            mxCoverView.setBinderCover(new MXCoverView.BinderCover(null, ResourceIds.defaultBinderCover));
        }
    }

    public static void loadBinderCover(MXCoverView mxCoverView, UserBinder userBinder, boolean z) {
        if (!userBinder.isDeleted()) {
            if (userBinder.hasCover()) {
                new BinderFileCoverLoader(userBinder, mxCoverView, null).load();
            } else if (userBinder.isPrivate() || BinderUtil.isPrivateBinder(userBinder)) {
                User owner = BinderUtil.getBinderOwner(userBinder);
                if (owner == null) {
                    owner = SessionManager.getInstance().getCurrentUser();
                }
                new SingleItemCoverLoader(owner, mxCoverView, null).load();
            } else {
                if (BinderUtils.isPeerBinder(userBinder)) {
                    User peer = BinderUtil.getBinderPeer(userBinder);
                    if (peer != null) {
                        int roleLabelResId = roleLabelResId(userBinder.getRole());
                        if (roleLabelResId != 0) {
                            new SingleItemCoverLoader(peer, mxCoverView, roleLabelResId).load();
                        } else {
                            new SingleItemCoverLoader(peer, mxCoverView, null).load();
                        }
                        return;
                    }
                }
                List members = userBinder.getBinderObject().getMembers(true);
                Collections.sort(members, TIME_COMPARATOR);
                ItemGridCoverLoader.forSummary(mxCoverView, pickThreeItems(members), members.size(), z, 9, false).load();
            }
        }
    }

    public static void loadFileCover(MXCoverView mxCoverView, Team team) {
        if (team.getType() == 20) {
            loadFileThumbnail(mxCoverView, team);
        } else {
            loadInitialsCover(mxCoverView, team.getTeamId());
        }
    }

    public static void loadUriCover(MXCoverView mxCoverView, Uri uri) {
        loadUriWithTint(mxCoverView, uri, null);
    }

    public static void loadItemAvatar(MXCoverView mxCoverView, User user) {
        new SingleItemCoverLoader(mxCoverView, user, Integer.valueOf(4)).load();
    }

    public static void bindBoardCover(MXCoverView mxCoverView, Room room) {
        loadConversationCover(mxCoverView, room);
    }

    /** The user's avatar; showStatus adds their presence label. */
    public static void bindAvatar(MXCoverView mxCoverView, User user, boolean showStatus) {
        loadItemCover(mxCoverView, user, showStatus);
    }

    public static void bindUser(MXCoverView mxCoverView, User user, boolean showStatus) {
        bindAvatar(mxCoverView, user, showStatus);
    }

    public static void loadAccountCover(MXCoverView mxCoverView, Account2 account, boolean z) {
        loadItemCover(mxCoverView, account, z);
    }

    public static void loadItemCover(MXCoverView mxCoverView, User user, boolean z) {
        new SingleItemCoverLoader(user, mxCoverView, z ? user : null).load();
    }

    public static void loadBinderCoverWithOwner(MXCoverView mxCoverView, UserBinder userBinder, User owner) {
        if (userBinder.isDeleted()) {
            return;
        }
        if ((userBinder.isWorkflow() || userBinder.isWorkflowTemplate()) && userBinder.getWorkflow() != null) {
            new BinderBadgeCoverLoader(mxCoverView, userBinder).load();
        } else if (userBinder.isSocial()) {
            new AvatarNameCoverLoader(userBinder, mxCoverView, owner).load();
        } else if (userBinder.hasCover()) {
            new BinderFileCoverLoader(userBinder, mxCoverView, owner).load();
        } else if (userBinder.isPrivate() || BinderUtil.isPrivateBinder(userBinder)) {
            User binderOwner = BinderUtil.getBinderOwner(userBinder);
            if (binderOwner == null) {
                binderOwner = SessionManager.getInstance().getCurrentUser();
            }
            new SingleItemCoverLoader(binderOwner, mxCoverView, owner).load();
        } else {
            if (userBinder.isTeamChat()) {
                User currentUser = SessionManager.getInstance().getCurrentUser();
                if (!(currentUser != null && currentUser.isInternal())) {
                    loadCurrentUserCover(mxCoverView, true);
                    return;
                }
                BinderMember teamMember = BinderUtil.getBinderTeamMember(userBinder);
                if (teamMember != null) {
                    new SingleItemCoverLoader(teamMember, mxCoverView, ResourceIds.teamLabel).load();
                    return;
                }
            }
            int roleLabelResId = roleLabelResId(userBinder.getRole());
            if (BinderUtils.isPeerBinder(userBinder)) {
                User peer = BinderUtil.getBinderPeer(userBinder);
                if (peer != null) {
                    if (owner == null && roleLabelResId != 0) {
                        new SingleItemCoverLoader(peer, mxCoverView, roleLabelResId).load();
                    } else {
                        new SingleItemCoverLoader(peer, mxCoverView, owner).load();
                    }
                    return;
                }
            }
            List members = userBinder.getBinderObject().getMembers(true);
            Collections.sort(members, TIME_COMPARATOR);
            ItemGridCoverLoader.forGrid(mxCoverView, pickFourItems(members), roleLabelResId).load();
        }
    }

    public static void loadConversationCover(MXCoverView mxCoverView, Room room) {
        if (room.hasCustomIcon() && !room.getIcon().isEmpty()) {
            new ConversationIconCoverLoader(mxCoverView, room).load();
        } else if (room.hasCover()) {
            new ConversationCoverLoader(room, mxCoverView, null).load();
        } else if (room.isPrivate() || BinderUtil.isPrivateRoom(room)) {
            User owner = BinderUtil.getRoomOwner(room);
            if (owner == null) {
                owner = SessionManager.getInstance().getCurrentUser();
            }
            new SingleItemCoverLoader(owner, mxCoverView, null).load();
        } else {
            if (room.isTeamChat()) {
                User currentUser = SessionManager.getInstance().getCurrentUser();
                if (!(currentUser != null && currentUser.isInternal())) {
                    new CurrentUserCoverLoader(mxCoverView, true).load();
                    return;
                }
                BinderMember teamMember = BinderUtil.getRoomTeamMember(room);
                if (teamMember != null) {
                    new SingleItemCoverLoader(teamMember, mxCoverView, ResourceIds.teamLabel).load();
                    return;
                }
            }
            int roleLabelResId = roleLabelResId(room.getRole());
            if (BinderUtils.isPeerRoom(room)) {
                User peer = BinderUtil.getRoomPeer(room);
                if (peer != null) {
                    if (roleLabelResId != 0) {
                        new SingleItemCoverLoader(peer, mxCoverView, roleLabelResId).load();
                    } else {
                        new SingleItemCoverLoader(peer, mxCoverView, null).load();
                    }
                    return;
                }
            }
            List members = room.getMembers(true);
            Collections.sort(members, TIME_COMPARATOR);
            ItemGridCoverLoader.forGrid(mxCoverView, pickFourItems(members), roleLabelResId).load();
        }
    }

    public static void loadUriWithTint(MXCoverView mxCoverView, Uri uri, Integer num) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        if (uri == null) {
            builder.setResource(ResourceIds.defaultAvatar);
        } else {
            builder.setUri(uri);
        }
        if (num != null) {
            builder.setTintColor(num);
        }
        mxCoverView.setCover(builder.build(), 0, 0, false);
    }

    public static void loadColorCover(MXCoverView mxCoverView, int[] iArr) {
        int length = iArr.length;
        if (length != 0) {
            length = Math.min(3, length);
            List<MXCoverView.Cover> arrayList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
                builder.setResource(iArr[i]);
                arrayList.add(builder.build());
            }
            if (length == 1) {
                mxCoverView.setCover(arrayList.get(0), 0, 0, false);
            } else {
                mxCoverView.setCovers(arrayList, 0);
            }
        }
    }

    public static void loadBinderBadge(MXCoverView mxCoverView, UserBinder userBinder) {
        new BinderBadgeCoverLoader(mxCoverView, userBinder, true).load();
    }

    public static void loadPageCover(MXCoverView mxCoverView, BinderMember binderMember) {
        Team team = binderMember.getTeam();
        if (team == null || team.getType() != 20) {
            loadInitialsCover(mxCoverView, binderMember.getTeamId());
        } else {
            loadFileThumbnail(mxCoverView, team);
        }
    }

    public static void loadInitialsCover(MXCoverView mxCoverView, String str) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        builder.setResource(initialsResId(str));
        mxCoverView.setTag(str);
        mxCoverView.setCover(builder.build(), 0, 0, false);
    }

    public static void loadTwoItems(MXCoverView mxCoverView, List<? extends User> list) {
        int size = list.size();
        if (size > 2) {
            list = list.subList(0, 2);
        }
        ItemGridCoverLoader.forSummary(mxCoverView, list, size, true, 99, false).load();
    }

    public static void loadPlaceholder(MXCoverView mxCoverView) {
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        builder.setResource(FeatureChecks.getPlaceholderResId());
        mxCoverView.setCover(builder.build(), 0, 0, false);
    }

    public static void loadFileThumbnail(MXCoverView mxCoverView, Team team) {
        new UrlCoverLoader(team, mxCoverView).load();
    }

    public static void loadLimitedItems(MXCoverView mxCoverView, List<? extends User> list, boolean z, int i) {
        int size = list.size();
        if (size > i) {
            ItemGridCoverLoader.forSummary(mxCoverView, list.subList(0, i - 1), size, true, 99, z).load();
        } else {
            ItemGridCoverLoader.forSummary(mxCoverView, list, size, false, 99, z).load();
        }
    }

    private static int compareByTime(BinderMember m1, BinderMember m2) {
        return Long.compare(m1.getCreatedTime(), m2.getCreatedTime());
    }

    private static List<User> pickThreeItems(List<? extends User> list) {
        User user = null;
        List<User> arrayList = new ArrayList<>(3);
        for (User user2 : list) {
            if (user2.isSelf()) {
                user = user2;
            } else {
                arrayList.add(user2);
                if (arrayList.size() == 3) {
                    break;
                }
            }
        }
        if (arrayList.size() < 3 && user != null) {
            arrayList.add(user);
        }
        return arrayList;
    }

    private static List<User> pickFourItems(List<? extends User> list) {
        User user = null;
        List<User> arrayList = new ArrayList<>(3);
        for (User user2 : list) {
            if (user2.isSelf()) {
                user = user2;
            } else {
                arrayList.add(user2);
                if (arrayList.size() == 4) {
                    break;
                }
            }
        }
        if (arrayList.size() < 4 && user != null) {
            arrayList.add(user);
        }
        return arrayList;
    }

    private static int resolveCoverStyle(User user, Integer num) {
        if (num == null) {
            return 4;
        }
        Item currentUser = SessionManager.getInstance().getCurrentUser();
        if (Objects.equals(currentUser.getObjectId(), user.getUserId()) && Objects.equals(currentUser.getId(), user.getId())) {
            return num;
        }
        if (num.intValue() == 4) {
            return 1;
        }
        return 2;
    }

    private static int themeBackgroundColor(int i, boolean z) {
        if (i == -1) {
            return Color.parseColor(z ? "#52787880" : "#1F767680");
        } else if (i == 20) {
            return Color.parseColor(z ? "#2EB881" : "#2F7959");
        } else if (i != 30) {
            return Color.parseColor(z ? "#52787880" : "#29787880");
        } else {
            return Color.parseColor(z ? "#52787880" : "#1F767680");
        }
    }

    private static int themeTextColor(int i, boolean z) {
        if (i == 20) {
            return z ? ResourceIds.workflowBadge20Dark : ResourceIds.workflowBadge20Light;
        } else {
            return z ? ResourceIds.workflowBadgeDark : ResourceIds.workflowBadgeLight;
        }
    }

    public static Drawable createRoundedBackground(View view) {
        Context context = AppContext.getContext();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(0);
        gradientDrawable.setColor(ColorUtils2.getColor(view, ColorRes.coverBackground));
        gradientDrawable.setCornerRadius(DimensionUtils.dpToPx(context, 6.0f));
        return gradientDrawable;
    }

    private static int statusLabelResId(int i) {
        if (i != -1) {
            if (i == 100) {
                return ResourceIds.statusIndicator100;
            }
            if (i == 200) {
                return ResourceIds.statusIndicator200;
            }
            if (i != 300 && i != 400) {
                return 0;
            }
        }
        return ResourceIds.statusIndicatorDefault;
    }

    private static int roleLabelResId(int i) {
        if (i == 10) {
            return ResourceIds.roleLabel10;
        }
        if (i == 20) {
            return ResourceIds.roleLabel20;
        }
        if (i != 30) {
            return 0;
        }
        return ResourceIds.roleLabel30;
    }

    private static int initialsResId(String str) {
        long j = (long) (TextUtils.isEmpty(str) ? '\u0000' : str.charAt(str.length() - 1));
        j %= 10;
        if (j == 0) {
            return ResourceIds.avatarColor0;
        }
        if (j == 1) {
            return ResourceIds.avatarColor1;
        }
        if (j == 2) {
            return ResourceIds.avatarColor2;
        }
        if (j == 3) {
            return ResourceIds.avatarColor3;
        }
        if (j == 4) {
            return ResourceIds.avatarColor4;
        }
        if (j == 5) {
            return ResourceIds.avatarColor5;
        }
        if (j == 6) {
            return ResourceIds.avatarColor6;
        }
        if (j == 7) {
            return ResourceIds.avatarColor7;
        }
        if (j == 8) {
            return ResourceIds.avatarColor8;
        }
        return ResourceIds.avatarColor9;
    }
}
