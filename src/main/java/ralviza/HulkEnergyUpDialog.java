/*
 * Shows an energy gain in a data-bound layout, together with the current user's icon index and
 * display name. Close and dismiss both just close the dialog. Share opens a ShareDialog with the
 * energy level as the shared count, then closes this one.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evdenor.light.R;

public class HulkEnergyUpDialog extends Dialog {
    private HulkEnergy energy;

    public HulkEnergyUpDialog(Context context, HulkEnergy energy) {
        super(context, R.style.HulkDialog);
        // Kept so the share handler can read the level later.
        this.energy = energy;
        DialogHulkEnergyUpBinding dataBinding =
                DataBinder.inflate(LayoutInflater.from(getContext()), R.layout
                        .dialog_hulk_energy_up, null, false);
        setContentView(dataBinding.getRoot());
        dataBinding.setData(energy);
        dataBinding.setIconIndex(DataUtils.getCurrentUser().getIcon());
        dataBinding.setDescription(HulkUtils.getDisplayName());
        dataBinding.setClickHandler(new EnergyClickHandler());
    }

    public class EnergyClickHandler {
        public void onCloseClick(View view) {
            dismiss();
        }

        public void onDismissClick(View view) {
            dismiss();
        }

        public void onShareClick(View view) {
            new ShareDialog(getContext(), energy.getLevel()).show();
            dismiss();
        }
    }
}
