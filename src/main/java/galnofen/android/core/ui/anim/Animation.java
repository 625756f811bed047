/*
 * Factory of ready-made view animations: a one-second fade-out and four 400 ms horizontal slides
 * that move a view in from, or out to, the left or right edge. Each call builds a new animation
 * object, so a caller can start or change the result without affecting anyone else. The class is
 * itself named Animation, so the framework type has to be written fully qualified throughout.
 */
package galnofen.android.core.ui.anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

public class Animation {
    // FADE
    public static android.view.animation.Animation fadeOut() {
        // Alpha runs from fully opaque (1.0) to fully transparent (0) over 1000 ms, starting at
        // once.
        android.view.animation.Animation anim = new AlphaAnimation(1.0f, 0);
        anim.setDuration(1000);
        anim.setStartOffset(0);
        return anim;
    }

    // FROM LEFT
    public static android.view.animation.Animation inFromLeftAnimation() {

        // RELATIVE_TO_PARENT values are fractions of the parent's size. X goes from -1.0, one full
        // parent width left of the view's place, to 0.0. Y stays at 0, so the view slides in
        // horizontally only.
        android.view.animation.Animation inFromLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(400);
        // AccelerateInterpolator starts slowly and speeds up, so the slide is fastest as it ends.
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    public static android.view.animation.Animation outToLeftAnimation() {
        // X goes from 0.0 to -1.0, so the view ends one parent width to the left, outside the
        // parent.
        android.view.animation.Animation outtoLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(400);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    // FROM RIGHT
    public static android.view.animation.Animation inFromRightAnimation() {
        android.view.animation.Animation inFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(400);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static android.view.animation.Animation outToRightAnimation() {
        // Mirror of outToLeftAnimation: X goes from 0.0 to 1.0, ending one parent width to the
        // right.
        android.view.animation.Animation outtoRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(400);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
