/*
 * Fades a view or a drawable between two alpha levels, the view with a framework animation and the
 * drawable through AnimationManager.
 */
package com.galnodor.schlock.android.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.galnodor.schlock.android.util.animation.Animation;
import com.galnodor.schlock.android.util.animation.AnimationManager;

public class ViewUtil {
    public static void fadeView(View v, float start, float end, final long duration) {
        final AlphaAnimation alphaInOut = new AlphaAnimation(start, end);
        alphaInOut.setDuration(duration);
        // Keeps the end alpha after the animation finishes instead of snapping back.
        alphaInOut.setFillAfter(true);

        v.startAnimation(alphaInOut);
    }

    public static void fadeDrawable(final Handler handler, Drawable drawable, float start, float end, long duration) {            
        final AnimationManager aniMan = new AnimationManager(handler, true);
        
        // The alpha arguments are fractions scaled to 0–255, so 0.5 becomes 127.5.
        final Animation fadeAnimation = new Animation(drawable, "alpha", 255*start, 255*end, true);
        // The cast applies to duration before the division, so a duration of 1000 gives 30.
        fadeAnimation.setFrameDuration((int)duration/33);
        fadeAnimation.setEasing(Animation.AnimationEasing.CubicOut);
        aniMan.addAnimation(fadeAnimation);
    }
}
