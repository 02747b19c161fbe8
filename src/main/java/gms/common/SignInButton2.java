/*
 * Button styled entirely in applyStyle: it sets bold 14sp text and a 48dp minimum height and
 * width, then picks a tinted background, text colors and label from a button size of 0, 1 or 2 and
 * a color scheme of 0, 1 or 2. Size 2 uses the textless background and no label. A size or scheme
 * outside that range throws IllegalStateException; a bad scheme fails in pickColor before the size
 * is checked.
 */
package gms.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose look is set by {@link #applyStyle} from a button size and a color scheme.
 */
public final class SignInButton2 extends Button {

  /**
   * The attribute set is not passed on; the look comes from {@link #applyStyle}.
   *
   * @param context from context in which the view is running.
   * @param attrs ignored.
   */
  public SignInButton2(Context context, AttributeSet attrs) {
    super(context, null, android.R.attr.buttonStyle);
  }

  // Picks one of three values by color scheme 0, 1 or 2.
  private static final int pickColor(int color, int lightThemeColor, int darkThemeColor,
      int iconOnlyTheme) {
    int colorCount = color;
    switch (colorCount) {
      case 0:
        return lightThemeColor;
      case 1:
        return darkThemeColor;
      case 2:
        return iconOnlyTheme;
      default:
        throw new IllegalStateException("Unknown color scheme: " + color);
    }
  }

  public final void applyStyle(Resources resources, int buttonSize, int colorScheme) {
    setTypeface(Typeface.DEFAULT_BOLD);
    setTextSize(14.0F);
    // Converts 48dp to pixels, rounding by adding 0.5 before truncation; at density 2.0 this gives
    // 96.5, so 96 px.
    int mMinHeight = (int) (48.0F * resources.getDisplayMetrics().density + 0.5F);
    setMinHeight(mMinHeight);

    // Using the same value for width keeps the textless size at least square.
    setMinWidth(mMinHeight);

    // Schemes 1 and 2 get the same resources here, so only scheme 0 differs.
    int textlessBackgroundId = pickColor(colorScheme, m4.b_2.b, m4.b_2.c, m4.b_2.c);
    int backgroundId = pickColor(colorScheme, m4.b_2.d, m4.b_2.e, m4.b_2.e);
    // Sizes 0 and 1 keep the text background; size 2 swaps in the textless one.
    switch (buttonSize) {
      case 0:
      case 1:
        break;
      case 2:
        backgroundId = textlessBackgroundId;
        break;
      default:
        throw new IllegalStateException("Unknown button size: " + buttonSize);
    }

    // The drawable goes through d0.a_2.r, and that result, not the raw drawable, is passed with
    // the m4.a_2.c color list and SRC_ATOP to the d0.a_2 calls before it becomes the background.
    Drawable tempDrawable = resources.getDrawable(backgroundId);
    Drawable buttonDrawable = d0.a_2.r(tempDrawable);
    ColorStateList tempColorStateList = resources.getColorStateList(m4.a_2.c);
    d0.a_2.o(buttonDrawable, tempColorStateList);
    d0.a_2.p(buttonDrawable, PorterDuff.Mode.SRC_ATOP);

    setBackgroundDrawable(buttonDrawable);

    // Text color follows the same scheme rule, with schemes 1 and 2 sharing one color list.
    int textColor = pickColor(colorScheme, m4.a_2.a, m4.a_2.b, m4.a_2.b);

    ColorStateList tempColorStateList2 = resources.getColorStateList(textColor);

    setTextColor(ColorStateListUtils.toTextColors(tempColorStateList2));

    String buttonText;
    // The label is chosen by size again: different strings for 0 and 1, none for 2.
    switch (buttonSize) {
      case 0:
        buttonText = resources.getString(m4.c_2.p);
        break;
      case 1:
        buttonText = resources.getString(m4.c_2.q);
        break;
      case 2:
        buttonText = null;
        break;
      default:
        throw new IllegalStateException("Unknown button size: " + buttonSize);
    }

    setText(buttonText);

    // Drops any transformation, such as all-caps from the button style, so the label shows as
    // written.
    setTransformationMethod(null);

    if (v4.i_2.e(getContext())) {
      // 19 is Gravity.CENTER_VERTICAL plus Gravity.LEFT (16 + 3), applied only when v4.i_2.e
      // returns true for the context.
      setGravity(19);
    }

  }
}
