/*
 * Declares the binder operations the app's services run (fetch, search, create, update, archive,
 * delete, listen) and reaches the shared implementation through ServiceRegistry.INSTANCE. Default
 * methods map meet-level calls onto binder calls, so an implementation only has to supply the
 * binder forms. BinderListener receives added, updated and removed binders as lists.
 * VendorMeetServiceData carries an external meeting service's links and ids into createMeetBinder
 * and updateMeetBinder.
 */
package app.meet;

import app.flow2.ChatSearchRequest;
import app.model.UserBinder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface BinderService {
    /** The app's services (conversations, boards, call history ...). */
    static ServiceRegistry getInstance() {
        return ServiceRegistry.INSTANCE;
    }

    /**
     * Returns the same registry object as getInstance.
     */
    static ServiceRegistry get() {
        return getInstance();
    }

    void release();

    /**
     * cleanup is only an alias for release, so an implementation needs to override release alone.
     */
    default void cleanup() {
        release();
    }

    /** Loads the user's meets; the listener hears of them and of later changes. */
    default void loadMeets(ResultCallback<Collection<UserBinder>> callback) {
        // The callback goes straight to fetchAllBinders, so results and errors arrive exactly as
        // that method reports them.
        fetchAllBinders(callback);
    }

    /** True while the list of meets is not complete yet. */
    default boolean hasMore() {
        // Derived from isReady: true until the implementation reports ready, false after that.
        return !isReady();
    }

    /** Accepts the meet invitation (RSVP accepted). */
    default void archiveMeet(UserBinder meet, ResultCallback<Void> callback) {
        // Meet handling here runs through the binder unarchive path, so any change to
        // unarchiveBinder changes this call as well.
        unarchiveBinder(meet, callback);
    }

    /** Declines the meet invitation (RSVP declined). */
    default void updateMeet(UserBinder meet, ResultCallback<Void> callback) {
        // Runs through the binder archive path, so any change to archiveBinder changes this call
        // as well.
        archiveBinder(meet, callback);
    }

    boolean isReady();

    void fetchAllBinders(ResultCallback<Collection<UserBinder>> callback);

    void fetchBindersByTime(long startTime, long endTime, ResultCallback<Collection<UserBinder>> callback);

    void fetchBindersUpdatedSince(long startTime, long endTime, String sort, ResultCallback<Collection<UserBinder>> callback);

    void searchBinders(String queries, ResultCallback<Collection<UserBinder>> callback);

    void fetchBinder(UserBinder binder, ResultCallback<UserBinder> callback);

    /**
     * The optional flags are boxed Booleans and endTime is a boxed Long, so callers may pass null
     * for them; the primitive arguments cannot be left out.
     */
    void createBinder(UserBinder binder, String title, long remindPeriod, long startTime, String user, String status,
                      Boolean skipOwner, String groupId, String code, Long endTime, Boolean locked, Boolean isSysCopy,
                      Boolean notify, ResultCallback<UserBinder> callback);

    /**
     * Unlike createBinder, locked and isSysCopy are primitives here and must always be given,
     * while the other flags and endTime stay boxed and may be null.
     */
    void updateBinder(UserBinder binder, String user, String title, long remindPeriod, long startTime, String remindTime, String status,
                      Boolean skipOwner, String groupId, String code, boolean locked, boolean isSysCopy,
                      Boolean shared, Boolean favorited, Long endTime, Boolean isPrivate, Boolean isSyncFromIn, Boolean isMuted, Boolean isImportant, ResultCallback<UserBinder> callback);

    void updateBinderTime(UserBinder binder, long remindPeriod, ResultCallback<Void> callback);

    void updateBinderStatus(String status, int remindPeriod, ResultCallback<Void> callback);

    void updateBinderRole(UserBinder binder, String role, ChatSearchRequest imCounter, ResultCallback<Void> callback);

    void updateBinderInfo(UserBinder binder, String title, ChatSearchRequest imCounter, boolean muted, boolean localOnly, String color, ResultCallback<Void> callback);

    void deleteBinder(UserBinder binder, ResultCallback<Void> callback);

    void archiveBinder(UserBinder binder, ResultCallback<Void> callback);

    void unarchiveBinder(UserBinder binder, ResultCallback<Void> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void addListener(BinderListener listener);

    void reset();

    /**
     * Each callback takes a list, so one notification can cover several binders.
     */
    interface BinderListener {
        void onBindersAdded(List<UserBinder> added);

        void onBindersUpdated(List<UserBinder> updated);

        void onBindersRemoved(List<UserBinder> removed);
    }

    /**
     * Holds an external meeting service's type, start and join links, meeting id and owner. Only
     * the constructor sets the fields and there are no setters, so an instance keeps its values
     * once created.
     */
    class VendorMeetServiceData {
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;
        private String serviceType;
        private String startMeetUrl;

        /**
         * The argument order is type, start link, join link, meeting id, owner, which differs from
         * the order the fields are declared in.
         */
        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        public String getJoinMeetUrl() {
            return this.joinMeetUrl;
        }

        public String getMeetId() {
            return this.meetId;
        }

        public String getServiceOwner() {
            return this.serviceOwner;
        }

        public String getServiceType() {
            return this.serviceType;
        }

        public String getStartMeetUrl() {
            return this.startMeetUrl;
        }

        @Override
        public String toString() {
            // serviceType is printed without quotes, while every other field is quoted.
            return "VendorMeetServiceData{serviceType=" + this.serviceType + ", startMeetUrl='" + this.startMeetUrl + "', joinMeetUrl='" + this.joinMeetUrl + "', meetId='" + this.meetId + "', serviceOwner='" + this.serviceOwner + "'}";
        }
    }

    void createMeetBinder(String binderId, long startTime, long endTime, String title, String user, String status, boolean skipOwner, String groupId, long remindPeriod, boolean locked, boolean isSysCopy, boolean isSyncFromIn, Map<String, String> metaDatas, VendorMeetServiceData vendorData, ResultCallback<UserBinder> callback);

    /**
     * Takes the same arguments as createMeetBinder, plus remindTime, isRecurring and timeZone
     * placed between metaDatas and vendorData.
     */
    void updateMeetBinder(String binderId, long startTime, long endTime, String title, String user, String status, boolean skipOwner, String groupId, long remindPeriod, boolean locked, boolean isSysCopy, boolean isSyncFromIn, Map<String, String> metaDatas, String remindTime, boolean isRecurring, String timeZone, VendorMeetServiceData vendorData, ResultCallback<UserBinder> callback);

    void restoreBinder(UserBinder binder, ResultCallback<Void> callback);
}
