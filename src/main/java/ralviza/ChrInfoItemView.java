/*
 * A list row that inflates its own layout and shows three texts side by side: a title, a value and
 * a unit. Callers fill all three at once through setInfo.
 */
package ralviza;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class ChrInfoItemView extends RelativeLayout {

    private TextView titleView;
    private TextView valueView;
    private TextView unitView;

    public ChrInfoItemView(Context context) {
        this(context, null);
    }

    public ChrInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_chr_info_view, this);

        titleView = (TextView) findViewById(R.id.title);
        valueView = (TextView) findViewById(R.id.value);
        unitView = (TextView) findViewById(R.id.unit);
    }


    /**
     * Each call replaces all three texts, so one row can be reused for another entry without
     * clearing it first.
     */
    public void setInfo(String title, String value, String unit) {
        titleView.setText(title);
        valueView.setText(value);
        unitView.setText(unit);
    }
}
