package animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Vertical slide of a screen: direction 1 moves it up, 2 moves it down; enter slides it in,
 * otherwise out.
 */
public class AnimationFactory {

    public static final int UP = 1;
    public static final int DOWN = 2;

    public static Animation create(int direction, boolean enter, long durationMs) {
        float from;
        float to;
        if (direction == UP) {
            from = enter ? 1f : 0f;
            to = enter ? 0f : -1f;
        } else {
            from = enter ? -1f : 0f;
            to = enter ? 0f : 1f;
        }
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, from,
                Animation.RELATIVE_TO_SELF, to);
        animation.setDuration(durationMs);
        return animation;
    }
}
