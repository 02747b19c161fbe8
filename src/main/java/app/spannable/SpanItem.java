package app.spannable;

/**
 * One styled piece of a text built by {@link SpannedTextBuilder}.
 */
public interface SpanItem {
    Object getSpan();
}
