/*
 * Binds one guest to a row view and keeps the guest's selected flag and the row's selected look in
 * step. Both click targets share this one listener and are told apart by the view that was
 * clicked. The static viewOf and guestOf let the receiver of a message get back the row and the
 * guest it carries.
 */
package ralviza;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evdenor.light.R;

/**
 * One guest row of GuestListActivity. A tap on the row sends message 2 with this item to the
 * handler, a tap on its delete button sends message 3. The default row has no delete button.
 */
public class GuestItem implements View.OnClickListener {
    private final View view;
    private final Handler handler;
    private final TextView nameView;
    private final TextView detailView;
    private final View deleteView;
    private final View selectedMark;
    private GuestInfo guest;

    public GuestItem(View view, Handler handler) {
        this.view = view;
        this.handler = handler;
        nameView = (TextView) view.findViewById(R.id.guest_name_text);
        detailView = (TextView) view.findViewById(R.id.guest_detail_text);
        deleteView = view.findViewById(R.id.guest_delete);
        selectedMark = view.findViewById(R.id.guest_selected_mark);
        view.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    public static View viewOf(GuestItem item) {
        return item.view;
    }

    public static GuestInfo guestOf(GuestItem item) {
        return item.guest;
    }

    /**
     * The selection comes from the guest, so a row that is bound again shows the guest's last
     * state. Height and weight are cast to int, so 172.6 shows as "172cm".
     */
    public void bind(GuestInfo guest, boolean isDefault) {
        this.guest = guest;
        nameView.setText(guest.getUserName());
        detailView.setText(guest.getFormattedBirthDate() + "  " + (int) guest.getHeight() + "cm  "
                + (int) guest.getWeight() + "kg");
        // GONE takes the default row's delete button out of the layout and out of reach of taps.
        deleteView.setVisibility(isDefault ? View.GONE : View.VISIBLE);
        setSelected(guest.selected);
    }

    /**
     * Before bind there is no guest, so only the view changes. INVISIBLE keeps the mark's space,
     * so the row does not shift when it toggles.
     */
    public void setSelected(boolean selected) {
        if (guest != null) {
            guest.selected = selected;
        }
        view.setSelected(selected);
        selectedMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Any view but the delete button, which in practice is the row itself, ends up here as
        // message 2.
        if (v == deleteView) {
            handler.obtainMessage(3, this).sendToTarget();
        } else {
            handler.obtainMessage(2, this).sendToTarget();
        }
    }
}
