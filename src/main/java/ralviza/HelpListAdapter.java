/*
 * Shows each given title as one text row, using the platform's single-line list item layout.
 */
package ralviza;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per help question.
 */
public class HelpListAdapter extends ArrayAdapter<String> {

    public HelpListAdapter(Context context, List<String> titles) {
        super(context, android.R.layout.simple_list_item_1, titles);
    }
}
