/*
 * A tip card whose text is a plain prefix followed by a highlighted content part that can be made
 * clickable. The caller supplies the close button's listener.
 */
package ralviza;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class TipCard extends LinearLayout {
    private TextView infoView;
    private View closeView;

    public interface OnSpanClickListener {
        void onSpanClick(View widget);
    }

    public TipCard(Context context) {
        this(context, null);
    }

    public TipCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.main_ui_tip_card, this);
        closeView = findViewById(R.id.iv_tip_close);
        infoView = (TextView) findViewById(R.id.tv_tip_info);
    }

    public void showTip(String prefixText, String content, final OnSpanClickListener listener) {
        String tipText = prefixText + content;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tipText);
        // The content is always at the end of tipText, so the spans cover only the appended
        // content. For "Tap here" + "here", the spans cover 8..12 of the whole string.
        int start = tipText.length() - content.length();
        int end = start + content.length();

        // The content reacts to taps only when a listener is given; the style and color spans are
        // applied either way.
        if (listener != null) {
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onSpanClick(widget);
                }
            };
            // Inclusive-inclusive flags make the span grow with text inserted at either edge of
            // the content range.
            spannableStringBuilder.setSpan(clickSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        StyleSpan showStyleSpan = new StyleSpan(Typeface.NORMAL);
        spannableStringBuilder.setSpan(showStyleSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The content part is drawn in the common white color, whatever color the rest of the text
        // uses.
        int colorSpanColor = getResources().getColor(R.color.common_white);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(colorSpanColor), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod routes touches on the text to ClickableSpan.onClick; without it the
        // click span would never fire.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        infoView.setText(spannableStringBuilder);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        closeView.setOnClickListener(listener);
    }
}
