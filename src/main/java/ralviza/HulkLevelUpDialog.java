/*
 * Announces a reached level in a data-bound layout. It sets the level and a close handler that
 * dismisses, puts a bold font on the level value, and builds a title from a string resource.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdenor.light.R;

public class HulkLevelUpDialog extends Dialog {
    public HulkLevelUpDialog(Context context, int level) {
        super(context, R.style.HulkDialog);
        DialogHulkLevelUpBinding dataBinding =
                DataBinder.inflate(LayoutInflater.from(getContext()), R.layout
                        .dialog_hulk_level_up, null, false);
        setContentView(dataBinding.getRoot());
        dataBinding.setLevel(level);
        dataBinding.setClickHandler(new LevelUpClickHandler());
        DataUtils.setBoldFont((TextView) dataBinding.getRoot().findViewById(R.id.hulk_level_value));
        // Uses the rank of the level itself, unlike HulkLevelDetailDialog, which uses level + 1.
        // The format gets the level number and that rank's title.
        dataBinding.setTitle(getContext().getString(R.string.hulk_level_level_privilege, level,
                HulkUtils.getLevelRank(level).getTitle()));
    }

    public class LevelUpClickHandler {
        public void onCloseClick(View view) {
            dismiss();
        }
    }
}
