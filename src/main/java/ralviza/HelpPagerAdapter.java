/*
 * Builds the help guide pages in code as the pager asks for them. Each page is a vertical layout
 * with a title line and its answer, read from two string arrays at the same index. A page is added
 * to the container when its position is requested and removed when the pager releases it. The page
 * view itself serves as the key object the pager tracks.
 */
package ralviza;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

/**
 * The guide pages of the help tab: one page per help question, with its answer below it.
 */
public class HelpPagerAdapter extends PagerAdapter {
    private final Context context;
    private final String[] titles;
    private final String[] contents;

    public HelpPagerAdapter(Context context) {
        this.context = context;
        titles = context.getResources().getStringArray(R.array.help_names);
        contents = context.getResources().getStringArray(R.array.help_contents);
    }

    @Override
    public int getCount() {
        // The count is the shorter array's length, so an unmatched title or answer is never shown
        // and indexing both arrays by position stays in range.
        return Math.min(titles.length, contents.length);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        // This is 24 dp converted to pixels for the current screen; the answer's top gap reuses
        // half of it, 12 dp.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());
        page.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText(titles[position]);
        page.addView(title);

        TextView content = new TextView(context);
        content.setTextColor(Color.DKGRAY);
        content.setPadding(0, padding / 2, 0, 0);
        content.setText(contents[position]);
        page.addView(content);

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
