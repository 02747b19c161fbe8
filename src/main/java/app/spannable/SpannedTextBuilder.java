/*
 * Joins the text of each TextSpanItem in a list into one SpannableStringBuilder, each piece
 * carrying its own span. Other SpanItem kinds are skipped.
 */
package app.spannable;

import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.List;

public class SpannedTextBuilder {

  private static void appendSpan(SpannableStringBuilder safeText, Object span, String text) {
    // Appending with a span needs API 21, so older devices get the plain text without styling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on this span.
      safeText.append(text, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      safeText.append(text);
    }
  }

  public static SpannableStringBuilder buildSpannedText(List<SpanItem> fields) {
    SpannableStringBuilder result = new SpannableStringBuilder();
    for (SpanItem item : fields) {
      if (item instanceof TextSpanItem) {
        appendSpan(result, item.getSpan(), ((TextSpanItem) item).getText());
      }
    }
    return result;
  }
}
