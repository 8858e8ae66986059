/*
 * Holds app-wide feature switches as static fields and exposes them through static getters. Most
 * switches are fixed by the static block. A few getters instead ask FeatureFlags, ThemeColors or
 * the AppContext capability state on each call, so their answers can change at run time. Several
 * getters log the value they return. The single instance from getInstance serves only isEnabled,
 * which looks up a bool resource through FeatureFlags.
 */
package app.config;

import androidx.databinding.ObservableField;

import com.belrazo.util.Log;

import app.config.FeatureFlags;
import app.core.AppContext;
import theme.ThemeColors;

public class FeatureConfig
{
    private static final String TAG="FeatureConfig";
    /**
     * Read by unboxing get(), so it must hold a non-null Boolean. It starts FALSE from the static
     * block.
     */
    static ObservableField<Boolean> chatNotificationsSettingHidden;
    static ObservableField<Boolean> inactiveRelationChatHidden;
    static boolean leaveChatEnabled;
    static boolean chatInfoEnabled;
    public static boolean isChatNotificationsSettingHidden()
    {
        // Unboxes directly, so a null stored through set(null) would throw NullPointerException
        // here rather than read as false.
        boolean z=chatNotificationsSettingHidden.get().booleanValue();
        Log.d(TAG,"isChatNotificationsSettingHidden: {}",z);
        return z;
    }
    public static boolean isInactiveRelationChatHidden()
    {
        boolean z=inactiveRelationChatHidden.get().booleanValue();
        Log.d(TAG,"isInactiveRelationChatHidden={}",z);
        return z;
    }
    /**
     * Created during class initialization in textual order, before the static block runs. The
     * constructor touches no field, so that order does not affect it.
     */
    private static final FeatureConfig INSTANCE = new FeatureConfig();

    public static FeatureConfig getInstance()
    {
        return INSTANCE;
    }

    /** The bool resource boolResId, with FeatureFlags' run-time overrides. */
    public boolean isEnabled(int boolResId)
    {
        return FeatureFlags.getInstance().isEnabled(boolResId);
    }
    /**
     * Set at its declaration rather than in the static block. Both run at class initialization in
     * textual order, so this true is in place before the block runs.
     */
    static boolean emojiEnabled = true;
    /** Whether text fields turn typed emoji into the app's emoji (on unless the host turns it off). */
    public static boolean isEmojiEnabled()
    {
        return emojiEnabled;
    }
    /** Search boxes take emoji like other text fields. */
    public static boolean isSearchEnhanced()
    {
        return isEmojiEnabled();
    }
    public static boolean isLeaveChatEnabled()
    {
        Log.d(TAG,"isLeaveChatEnabled: {}",leaveChatEnabled);
        return leaveChatEnabled;
    }
    static ObservableField<Boolean> renameChatEnabled;
    public static boolean isRenameChatEnabled()
    {
        // Unlike isRenameEnabled, this unboxes without a null check, so the two agree only while
        // the field holds a non-null value.
        boolean z=renameChatEnabled.get().booleanValue();
        Log.d(TAG,"isRenameChatEnabled={}",z);
        return z;
    }
    public static boolean isShowOOOOnly()
    {
        boolean z= FeatureFlags.isShowOOOOnly();
        Log.d(TAG,"isShowOOOOnly: {}",z);
        return z;
    }
    /** The org brands the app with its own colours. */
    public static boolean isCustomThemeEnabled() {
        return ThemeColors.getInstance().hasPrimaryColor();
    }

    /**
     * Alias of isShowOOOOnly, so each call also logs through that method.
     */
    public static boolean isOutOfOfficeOnly() {
        return isShowOOOOnly();
    }

    /**
     * Alias of isUserPresenceEnabled, which asks FeatureFlags afresh and logs on each call.
     */
    public static boolean isPresenceEnabled() {
        return isUserPresenceEnabled();
    }

    public static boolean isUserPresenceEnabled()
    {
        boolean z= FeatureFlags.isUserPresenceEnabled();
        Log.d(TAG,"isUserPresenceEnabled={}",z);
        return z;
    }
    public static boolean isChatInfoEnabled()
    {
        return chatInfoEnabled;
    }
    /**
     * Runs once at class initialization, after TAG, INSTANCE and emojiEnabled are set. It may
     * assign fields declared further down, because Java allows a simple assignment, though not a
     * read, before a field's declaration.
     */
    static
    {
        Boolean bool;
        renameChatEnabled=new ObservableField<Boolean>(bool = Boolean.TRUE);
        inactiveRelationChatHidden=new ObservableField<Boolean>(bool = Boolean.FALSE);
        // bool was reset to FALSE on the line above, so this field starts FALSE, not TRUE. For
        // example, isChatNotificationsSettingHidden() returns false until something calls
        // set(TRUE).
        chatNotificationsSettingHidden=new ObservableField<Boolean>(bool);
        optionalFeatureEnabled=new ObservableField<Boolean>(Boolean.TRUE);
        additionalFeatureEnabled=new ObservableField<Boolean>(Boolean.TRUE);
        leaveChatEnabled = true;
        chatInfoEnabled = true;
        hiddenFlag = false;
        // Starts null, so getChatNotificationId() returns null until something assigns it, and
        // callers must check for null before unboxing.
        chatNotificationId = null;
        secondaryId = null;
        extraFeatureEnabled = false;
        retryLimit = 3;
        presenceFlag = false;
        count = 15;
        auxiliaryFeatureEnabled = false;
    }
    /**
     * Declarations from here down have no initializers, so they keep the values the static block
     * gave them. Adding one, e.g. count = 0, would run after the block and replace 15.
     */
    static ObservableField<Boolean> optionalFeatureEnabled;
    static ObservableField<Boolean> additionalFeatureEnabled;
    static boolean hiddenFlag;
    /**
     * Only logs at info level and forwards to FeatureFlags; this class keeps no copy of the value.
     */
    public static void setSaveMeetFilesEnabled(boolean z)
    {
        Log.i(TAG,"setSaveMeetFilesEnabled: {}",z);
         FeatureFlags.setSaveMeetFilesEnabled(z);
    }
    private static boolean extraFeatureEnabled;
    private static Integer chatNotificationId;
    private static Integer secondaryId;
    private static int retryLimit;
    private static int count;
    private static boolean auxiliaryFeatureEnabled;
    private static boolean presenceFlag;
public static int getCount(){return count;}
public static int getRetryLimit(){return retryLimit;}
public static Integer getChatNotificationId(){return chatNotificationId;}
public static boolean isAuxiliaryFeatureEnabled(){return auxiliaryFeatureEnabled;}
public static boolean isExtraFeatureEnabled(){return extraFeatureEnabled;}
public static boolean isPresenceFlag(){return presenceFlag;}

    /**
     * The static block does not set these, so both start false by Java's default.
     */
    static boolean statusHidden;
    static boolean archiveHidden;

    /** The host can hide the conversation status (open / resolved / on hold) menu. */
    public static boolean isStatusHidden() {
        return statusHidden;
    }

    /** The host can hide the archive action of conversation settings. */
    public static boolean isArchiveHidden() {
        return archiveHidden;
    }

    /** The org lets admins start a flow for a member. */
    public static boolean isStartWorkflowEnabled() {
        // Reads the capability state on every call, so the answer follows that state rather than a
        // value cached here.
        return AppContext.getInstance().getCapabilityState().isStartWorkflowEnabled();
    }

    /** Same switch as renaming a chat. */
    public static boolean isRenameEnabled() {
        // Treats a null field or a null value as enabled. With the block's TRUE it returns true,
        // and it cannot throw where isRenameChatEnabled would.
        return renameChatEnabled == null || renameChatEnabled.get() == null || renameChatEnabled.get();
    }
}
