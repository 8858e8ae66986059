package app.dateformat;

import java.text.Format;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One formatter per (pattern, zone, locale): a null zone or locale means the default one at the
 * time of the call.
 */
abstract class FormatCache<F extends Format> {

    private final ConcurrentMap<Key, F> cache = new ConcurrentHashMap<>(7);

    public F get(String pattern, TimeZone timeZone, Locale locale) {
        Objects.requireNonNull(pattern, "pattern");
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Key key = new Key(pattern, timeZone, locale);
        F format = cache.get(key);
        if (format == null) {
            format = create(pattern, timeZone, locale);
            F previous = cache.putIfAbsent(key, format);
            if (previous != null) {
                format = previous;
            }
        }
        return format;
    }

    protected abstract F create(String pattern, TimeZone timeZone, Locale locale);

    private static final class Key {
        private final String pattern;
        private final TimeZone timeZone;
        private final Locale locale;

        Key(String pattern, TimeZone timeZone, Locale locale) {
            this.pattern = pattern;
            this.timeZone = timeZone;
            this.locale = locale;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return pattern.equals(k.pattern) && timeZone.equals(k.timeZone) && locale.equals(k.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pattern, timeZone, locale);
        }
    }
}
