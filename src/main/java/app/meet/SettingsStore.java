/*
 * Declares a settings store. getLong and getStringList read a value by a type code and key, with
 * getLong falling back to the given default. deleteSetting, refreshSettings and updateSetting
 * report through a ResultCallback.
 */
package app.meet;

import java.util.List;

public interface SettingsStore {
    void deleteSetting(final String key, final ResultCallback<Void> callback);

    long getLong(final int type, final String key, final long defaultValue);

    List<String> getStringList(final int type, final String key);

    void refreshSettings(final ResultCallback<Void> resultCallback);

    void updateSetting(final String binderId, final String value, final boolean flag, final ResultCallback<Void> resultCallback);
}
