package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talmelor.summitven.R;

import app.model.Group2;

/** The letters and colour shown for a portal without a logo. */
public final class AvatarUtils {
    private static final int[] COLORS = {R.drawable.b_avatar_color_0, R.drawable.b_avatar_color_1, R.drawable.b_avatar_color_2,
            R.drawable.b_avatar_color_3, R.drawable.b_avatar_color_4, R.drawable.b_avatar_color_5, R.drawable.b_avatar_color_6,
            R.drawable.b_avatar_color_7};

    private AvatarUtils() {
    }

    /** Up to two initials of the portal's name ("Acme Corp" gives "AC"). */
    public static String getInitials(Group2 group) {
        StringBuilder sb = new StringBuilder();
        for (String word : group.getDisplayName().trim().split("\\s+")) {
            if (!word.isEmpty() && sb.length() < 2) {
                sb.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return sb.toString();
    }

    /** A colour picked by the portal's name, the same one every time. */
    public static Drawable getBackground(Context context, Group2 group) {
        return ContextCompat.getDrawable(context, COLORS[Math.floorMod(group.getDisplayName().hashCode(), COLORS.length)]);
    }
}
