package parcel;

import android.os.Parcelable;

import java.util.List;
import org.parceler.Parcels;

/**
 * Wraps objects into Parcelables and back through Parceler's generated X$$Parcelable classes
 * (lists, maps, sparse arrays and plain values are handled by Parceler itself). Null stays null.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static <T> Parcelable wrap(T input) {
        return Parcels.wrap(input);
    }

    public static <T> Parcelable toParcelable(T input) {
        return wrap(input);
    }

    public static <T> Parcelable toParcel(T input) {
        return wrap(input);
    }

    public static <T> Parcelable marshal(T input) {
        return wrap(input);
    }

    public static <T> Parcelable wrapList(List<T> input) {
        return wrap(input);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(Parcelable input) {
        return input == null ? null : (T) Parcels.unwrap(input);
    }

    /** unwrap for a value read as Object: anything but a wrapped Parcelable gives null. */
    public static <T> T unwrap(Object input) {
        return input instanceof Parcelable ? unwrap((Parcelable) input) : null;
    }

    public static <T> T fromParcelable(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T fromParcel(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T unparcel(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T unmarshal(Parcelable input) {
        return unwrap(input);
    }

    public static <T> T readParcel(Parcelable input) {
        return unwrap(input);
    }
}
