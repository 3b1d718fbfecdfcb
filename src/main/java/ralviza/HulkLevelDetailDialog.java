/*
 * Shows details for a level in a data-bound layout. On the detail action it closes itself and
 * posts a LevelupEvent with code 0 on the shared bus, leaving the reaction to its subscribers.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evdenor.light.R;
import com.evdenor.light.activity.HulkLevelHomeActivity;

public class HulkLevelDetailDialog extends Dialog {
    public HulkLevelDetailDialog(Context context, int level, int energyMax, int energyPerHour) {
        super(context, R.style.HulkDialog);
        DialogHulkLevelDetailBinding dataBinding =
                DataBinder.inflate(LayoutInflater.from(getContext()), R.layout
                        .dialog_hulk_level_detail, null, false);
        setContentView(dataBinding.getRoot());

        dataBinding.setLevel(level);
        dataBinding.setEnergy(energyMax);
        dataBinding.setUpgradeCost(energyPerHour);
        // The title comes from the rank of the next level; for example, level 3 shows the title of
        // rank 4.
        dataBinding.setTitle(HulkUtils.getLevelRank(level + 1).getTitle());
        dataBinding.setClickHandler(new LevelDetailClickHandler());
    }

    public class LevelDetailClickHandler {
        public void onCloseClick(View view) {
            dismiss();
        }

        public void onDetailClick(View view) {
            // Dismissed before the event is posted, so subscribers act with the dialog already
            // closing.
            dismiss();
            HulkLevelHomeActivity.LevelupEvent event = new HulkLevelHomeActivity.LevelupEvent();
            event.code = 0;
            BusHolder.getBus().post(event);
        }
    }
}
