/*
 * Feeds the trial guide's pages to a ViewPager: one inflated shiyong_page layout for each string
 * in shiyong_pages. Each page is added to the container when it is instantiated and removed when
 * it is destroyed. The page view itself serves as the key object, so isViewFromObject only
 * compares identity.
 */
package ralviza;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.ShiYongActivity;

/**
 * The pages of the trial guide: one text each, and on the last page the button that closes the
 * guide.
 */
public class ShiYongPagerAdapter extends PagerAdapter {

    private final ShiYongActivity activity;
    private final String[] pages;

    public ShiYongPagerAdapter(ShiYongActivity activity) {
        this.activity = activity;
        // The array is read once, so the page count stays fixed for the life of the adapter.
        this.pages = activity.getResources().getStringArray(R.array.shiyong_pages);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the page is added to the container explicitly below.
        View page = LayoutInflater.from(activity).inflate(R.layout.shiyong_page, container, false);
        ((TextView) page.findViewById(R.id.shiyong_page_text)).setText(pages[position]);
        View start = page.findViewById(R.id.shiyong_guide_start);
        // Visibility is set on every page because each page is inflated fresh. With three strings,
        // only position 2 shows the start button and sends its clicks to the activity.
        if (position == pages.length - 1) {
            start.setVisibility(View.VISIBLE);
            start.setOnClickListener(activity);
        } else {
            start.setVisibility(View.GONE);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
