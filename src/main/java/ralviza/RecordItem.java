/*
 * One record line with icon, title, value and unit, inflated into itself and filled by bind().
 */
package ralviza;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class RecordItem extends LinearLayout {

    private TextView titleView;
    private ImageView iconView;
    private TextView valueView;
    private TextView unitView;

    public RecordItem(Context context) {
        this(context, null);
    }

    public RecordItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.record_ui_item, this);
        titleView = (TextView) findViewById(R.id.tv_title);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        valueView = (TextView) findViewById(R.id.tv_value);
        unitView = (TextView) findViewById(R.id.tv_unit);
    }

    public void bind(int drawableId, String title, String value, String unit) {
        valueView.setText(value);
        titleView.setText(title);
        iconView.setImageResource(drawableId);
        // A null or empty unit leaves the unit view unchanged, so a reused item keeps the unit
        // from an earlier bind.
        if (!TextUtils.isEmpty(unit)) {
            unitView.setText(unit);
        }
    }
}
