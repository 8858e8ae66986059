/*
 * Builds Material snackbars on an anchor view and moves them to the bottom centre with 8 dp side
 * and bottom margins. The make methods return an unshown snackbar for the caller to show, while
 * the show methods position it and show it at once. The Above variants add an extra bottom offset.
 * The loading style keeps the default placement and instead puts an indeterminate circular
 * progress icon on the action button.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.snackbar.Snackbar;

import app.config.IdRes;
import app.config.R_color;

import app.core.AppContext;

public class SnackbarUtils {
    /**
     * Converts with the app's display density and rounds; for example, 8 dp at density 2.75 gives
     * 22 px.
     */
    private static int dpToPx(final float dp) {
        return Math.round(
                dp * AppContext.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The loading branch skips positionSnackbar, so only plain snackbars get the bottom-centre
     * margins. Neither branch shows the snackbar.
     */
    public static Snackbar makeSnackbarAt(Context context, View anchorView, String text, int duration, boolean loadingStyle) {
        if (loadingStyle) {
            Snackbar snackbar = Snackbar.make(anchorView, text, duration);
            Snackbar sb = styleSnackbar(context, snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, loadingStyle);
            return sb;
        }

        Snackbar snackbar = Snackbar.make(anchorView, text, duration);
        Snackbar sb = positionSnackbar(snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return sb;
    }

    /**
     * When loadingStyle is false it only positions the snackbar; when it is true it leaves
     * placement alone and styles the action button.
     */
    private static Snackbar styleSnackbar(Context context, Snackbar snackbar,  int gravity, boolean loadingStyle) {
        if (loadingStyle) {
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            Button button = (Button) layout.findViewById(IdRes.snackbar_action);
            // Styling is skipped if the action view is not a MaterialButton, because setIcon
            // exists only there.
            if (button instanceof MaterialButton) {
                MaterialButton materialButton = (MaterialButton) button;

                // Shows a progress indicator as the action button's icon
                IndeterminateDrawable<CircularProgressIndicatorSpec> circularProgressDrawable = IndeterminateDrawable.createCircularDrawable(context,
                                new CircularProgressIndicatorSpec(context, null, 0, R_color.snackbar_progress));
                materialButton
                        .setIcon(circularProgressDrawable);
                materialButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);

                // Shown explicitly so the progress icon appears even though no action was set.
                button.setVisibility(View.VISIBLE);
            }
        } else {
            positionSnackbar(snackbar, gravity);
        }

        return snackbar;
    }

    /**
     * Resolves the string with the anchor's context, then makes the snackbar without showing it.
     */
    public static Snackbar makeSnackbarRes(View anchorView, int resId, int duration) {
        String text = anchorView.getContext().getResources().getString(resId);
        return makeSnackbar(anchorView, text, duration);
    }

    /**
     * Inside a CoordinatorLayout the existing params are edited in place. Otherwise new
     * FrameLayout params copy only the width and height, so any other settings of the old params
     * are dropped.
     */
    private static Snackbar positionSnackbar(Snackbar snackbar, int gravity) {
        ViewGroup.LayoutParams layoutParams =  snackbar.getView().getLayoutParams();

        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams)
                            layoutParams;
            params.gravity = gravity;
            params.bottomMargin = dpToPx(8);
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            params.gravity = gravity;
            params.bottomMargin = dpToPx(8);
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(params);
        }

        return snackbar;
    }

    /**
     * bottomMargin is in pixels and is added to the 8 dp default; at density 2 with bottomMargin
     * 100, the snackbar sits 116 px from the bottom.
     */
    private static Snackbar positionSnackbarAbove(Snackbar snackbar, int gravity, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams =  snackbar.getView().getLayoutParams();

        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params =
                    (CoordinatorLayout.LayoutParams)
                            layoutParams;
            params.gravity = gravity;
            params.bottomMargin = dpToPx(8) + bottomMargin;
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            params.gravity = gravity;
            params.bottomMargin = dpToPx(8) + bottomMargin;
            params.leftMargin = dpToPx(8);
            params.rightMargin = dpToPx(8);

            snackbar.getView().setLayoutParams(params);
        }

        return snackbar;
    }

    public static Snackbar show(View anchorView, int resId, int duration) {
        return showSnackbarRes(anchorView, resId, duration);
    }

    public static Snackbar showSnackbarRes(View anchorView, int resId, int duration) {
        String text = anchorView.getContext().getResources().getString(resId);
        return showSnackbar(anchorView, text, duration);
    }

    /**
     * Positions with the extra offset, then shows at once.
     */
    public static Snackbar showSnackbarAbove(View anchorView, int resId, int duration, int bottomMargin) {
        String text = anchorView.getContext().getResources().getString(resId);
        Snackbar snackbar = Snackbar.make(anchorView, text, duration);
        positionSnackbarAbove(snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottomMargin);

        snackbar.show();

        return snackbar;
    }

    /**
     * Uses empty text and appends customView after the snackbar's own content inside its layout.
     */
    public static Snackbar showSnackbarWithView(View anchorView, int duration, int bottomMargin, View customView) {
        Snackbar snackbar = Snackbar.make(anchorView, "", duration);
        positionSnackbarAbove(snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottomMargin);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.addView(customView);

        snackbar.show();

        return snackbar;
    }

    /**
     * Positions before show() so the first layout already uses the new params.
     */
    private static Snackbar showPositioned(Snackbar snackbar, int gravity) {
        positionSnackbar(snackbar, gravity);

        snackbar.show();

        return snackbar;
    }

    /**
     * Not shown; the caller must call show().
     */
    public static Snackbar makeSnackbar(View anchorView, String text, int duration) {
        Snackbar snackbar = Snackbar.make(anchorView, text, duration);

        return positionSnackbar(snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    public static Snackbar showSnackbar(View anchorView, String text, int duration) {
        Snackbar snackbar = Snackbar.make(anchorView, text, duration);

        return showPositioned(snackbar, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    public static Snackbar make(View anchorView, int resId, int duration) {
        return makeSnackbarRes(anchorView, resId, duration);
    }

    /** A snackbar on the anchor; loadingStyle shows it as a progress message. */
    public static Snackbar make(Context context, View anchorView, String text, int duration, boolean loadingStyle) {
        return makeSnackbarAt(context, anchorView, text, duration, loadingStyle);
    }
}
