package com.valtanix.behringer.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class UIHelpers {

    public static String TAG = "UIHelpers";

    private static final long IMAGE_FADE_DURATION = 100;

    /**
     * The value of the int field with that name in a resource class such as R.drawable, or 0 (no
     * resource) when there is none.
     */
    public static int getResId(String name, Class<?> c) {
        try {
            return c.getField(name).getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "No resource named " + name, e);
            return 0;
        }
    }

    /**
     * Fades the image view out, swaps its image and fades it back in.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView imageView, final int resId) {
        final Animation fadeOut = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        fadeOut.setDuration(IMAGE_FADE_DURATION);
        fadeIn.setDuration(IMAGE_FADE_DURATION);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(resId);
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Blends each ARGB channel: a ratio of 0 gives the first colour, 1 the second.
     */
    public static int MixColors(int colour1, int colour2, float ratio) {
        float inverse = 1f - ratio;
        return Color.argb(
                Math.round(Color.alpha(colour1) * inverse + Color.alpha(colour2) * ratio),
                Math.round(Color.red(colour1) * inverse + Color.red(colour2) * ratio),
                Math.round(Color.green(colour1) * inverse + Color.green(colour2) * ratio),
                Math.round(Color.blue(colour1) * inverse + Color.blue(colour2) * ratio));
    }
}
