/*
 * Declares an asynchronous check of one user's availability, answered through a callback.
 */
package app.meet;

/**
 * 检查指定的联系人是否可用
 */
public interface AvailabilityChecker {
    void checkAvailable(String userId, ResultCallback<Boolean> callback);
}
