/*
 * On each page change, finds the page indicator of the guide screen it was built for and marks the
 * dot of the new page. Scroll offsets and scroll-state changes are ignored. The two constructors
 * are the only way to set the held screen, so its kind decides how the indicator is found.
 */
package ralviza;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.ShiYongActivity;
import com.evdenor.light.activity.home.UserHelpActivity;
import com.evdenor.light.utils.widget.ImageCountView;

/**
 * Moves the page dots of a guide screen along with its pages.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final Activity activity;

    public PageChangeListener(ShiYongActivity activity) {
        this.activity = activity;
    }

    public PageChangeListener(UserHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ImageCountView indicator;
        // ShiYongActivity hands over its indicator through a static getter. The only other screen
        // the constructors accept is UserHelpActivity, which is looked up by the page_indicator
        // id.
        if (activity instanceof ShiYongActivity) {
            indicator = ShiYongActivity.getIndicatorView((ShiYongActivity) activity);
        } else {
            indicator = (ImageCountView) activity.findViewById(R.id.page_indicator);
        }
        // The zero-based page position is passed on unchanged, so the third page passes 2.
        indicator.setSelectOrder(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
