/*
 * Animates views: a cross-fade between two views through alpha, and vertical slides through
 * translationY that show a view or hide it.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * An utility function to define animation layout visibility.
 */
public class ViewAnimations {
    /**
     * Fades fromView out over 300 ms while toView fades in over 300 ms starting 150 ms later, so
     * the whole cross-fade takes 450 ms after the given delay. The listener is on the set, not on
     * either animator, and the already started set is returned.
     */
    public static Animator crossFade(View fromView, View toView, long delay, Animator.AnimatorListener listener) {
        // Both animators share the same interpolator.
        Interpolator easeOutInterpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fromView, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.setInterpolator(easeOutInterpolator);
        fadeOut.setStartDelay(0);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(toView, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(easeOutInterpolator);
        fadeIn.setStartDelay(150);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(delay);
        animatorSet.addListener(listener);
        animatorSet.playTogether(fadeOut, fadeIn);
        animatorSet.start();

        return animatorSet;
    }

    /**
     * Do a sliding transition between GONE and VISIBLE
     */
    public static void slideVisibility(View view, final int pressedViewHeight, int similarType, Animator.AnimatorListener listener) {
        if (view == null) {
            return;
        }

        // Hiding with a zero distance sets GONE at once, without animating and without calling the
        // listener.
        if (similarType == View.GONE) {
            if (pressedViewHeight == 0) {
                view.setVisibility(View.GONE);
            } else {
                // view.animate() returns the same animator each time, so the listener set on the
                // next line applies to this slide.
                view.animate().translationY(pressedViewHeight).setDuration(400);
                view.animate().setListener(listener);
            }
        } else {
            view.animate().translationY(pressedViewHeight).setDuration(400);
            // Clears any hide listener left on the shared animator, so it cannot set GONE after
            // this slide ends.
            view.animate().setListener(null);
            // Made visible before the slide runs, so the view is seen moving into place.
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void slideHide(View view, final int pressedViewHeight, int similarType) {
        // The listener sets GONE only once the slide ends, so the view stays visible while it
        // moves.
        slideVisibility(view, pressedViewHeight, similarType, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
}
