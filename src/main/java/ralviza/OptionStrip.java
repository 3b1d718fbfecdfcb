/*
 * A clickable row that shows a title, taken from XML or from setTitleAndValue, and opens a
 * ConfirmDialog with its stored value when tapped.
 */
package ralviza;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class OptionStrip extends LinearLayout implements View.OnClickListener {
    private TextView titleView;
    private String value;

    public OptionStrip(Context context) {
        this(context, null);
    }

    public OptionStrip(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // With this as the root, inflate returns the strip itself, so the click listener covers
        // the whole strip.
        View content = inflate(context, R.layout.option_strip, this);
        content.setOnClickListener(this);
        titleView = (TextView) content.findViewById(R.id.strip_title);
        TypedArray textArray = context.obtainStyledAttributes(attrs, R.styleable.OptionStrip);
        // Index 0 is the first OptionStrip attribute; when it is absent the title becomes empty.
        String title = textArray.getString(0);
        textArray.recycle();
        titleView.setText(title == null ? "" : title);
    }

    public void setTitleAndValue(String title, String value) {
        this.titleView.setText(title);
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        // The value is passed as it is, which is null if setTitleAndValue was never called.
        ConfirmDialog dialog = new ConfirmDialog(this.getContext(), this.value);
        dialog.show();
    }
}
