package ralviza;

import android.view.View;
import android.widget.AdapterView;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.UserHelpActivity;

/**
 * Opens the answer of the tapped help question in a dialog. Questions and answers are paired by
 * index: the row's title and the help_contents entry at the same position.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    private final UserHelpActivity activity;

    public ItemClickListener(UserHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] contents = activity.getResources().getStringArray(R.array.help_contents);
        if (position < 0 || position >= contents.length) {
            return;
        }
        final CodeDialog dialog = new CodeDialog(activity);
        dialog.setTitle(String.valueOf(parent.getItemAtPosition(position)));
        dialog.setMessage(contents[position]);
        dialog.setButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
