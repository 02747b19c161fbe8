/*
 * Pairs a span object with the text it styles; SpannedTextBuilder appends this text with the span
 * applied.
 */
package app.spannable;

public class TextSpanItem implements SpanItem {

    private Object span;
    private String text;

    public TextSpanItem(Object span, String text) {
        this.span = span;
        this.text = text;
    }

    @Override
    public Object getSpan() {
        return span;
    }

    public String getText() {
        return text;
    }
}
