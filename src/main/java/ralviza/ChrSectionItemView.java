/*
 * A row for one heart rate level. setSection looks up the level's name, description and bar
 * drawable, shows the progress value both as formatted text and in a progress bar, and sets a
 * click listener that opens a confirm dialog with the level's name and description. Only levels 1
 * to 6 are accepted; any other level throws before a view is changed.
 */
package ralviza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class ChrSectionItemView extends RelativeLayout {

    private TextView titleView;
    private ProgressBar progressBar;
    private TextView descView;

    public ChrSectionItemView(Context context) {
        this(context, null);
    }

    public ChrSectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_chr_info_section, this);

        titleView = (TextView) findViewById(R.id.time);
        progressBar = (ProgressBar) findViewById(R.id.pb_time);
        descView = (TextView) findViewById(R.id.desc);
    }

    /**
     * hrLevel must be 1 to 6, or IllegalArgumentException is thrown. Each call installs a new
     * click listener, which replaces the one set by the previous call.
     */
    public void setSection(int hrLevel, int progress) {

        // A zero value is raised to 1 and anything above 100 is capped, so 0 shows as 1, 150 as
        // 100, and 40 stays 40. The same adjusted value feeds both the text and the bar.
        if (progress == 0) progress = 1;

        progress = Math.min(progress, 100);

        String title = "";
        String desc = "";
        int drawable = 0;
        switch (hrLevel) {
            case 1:
                title = getResources().getString(R.string.ui_chr_detail_hr_level1);
                drawable = R.drawable.bg_chr_section_level1;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level1_desc);
                break;
            case 2:
                title = getResources().getString(R.string.ui_chr_detail_hr_level2);
                drawable = R.drawable.bg_chr_section_level2;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level2_desc);
                break;
            case 3:
                title = getResources().getString(R.string.ui_chr_detail_hr_level3);
                drawable = R.drawable.bg_chr_section_level3;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level3_desc);
                break;
            case 4:
                title = getResources().getString(R.string.ui_chr_detail_hr_level4);
                drawable = R.drawable.bg_chr_section_level4;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level4_desc);
                break;
            case 5:
                title = getResources().getString(R.string.ui_chr_detail_hr_level5);
                drawable = R.drawable.bg_chr_section_level5;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level5_desc);
                break;
            case 6:
                title = getResources().getString(R.string.ui_chr_detail_hr_level6);
                drawable = R.drawable.bg_chr_section_level6;
                desc = getResources().getString(R.string.ui_chr_detail_hr_level6_desc);
                break;

            default:
                throw new IllegalArgumentException("unsupport type :" + hrLevel);
        }

        // The view bound to R.id.time gets the progress value formatted through a string resource.
        // The level name goes into the view held as descView, and the description appears only in
        // the dialog.
        titleView.setText(getResources().getString(R.string.ui_chr_time_unit, progress));
        progressBar.setProgressDrawable(getResources().getDrawable(drawable));
        progressBar.setProgress(progress);
        descView.setText(title);

        // Final copies let the anonymous listener capture the strings, because title and desc are
        // reassigned inside the switch.
        final String titleText = title;
        final String descText = desc;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap from the captured strings. It has only a
                // confirm button, with no listener passed.
                ConfirmDialog cd = new ConfirmDialog(getContext());
                cd.setTitle(titleText);
                cd.setContent(descText);
                cd.setConfirmButton(R.string.dialog_got_it, null);
                cd.show();
            }
        });
    }
}
