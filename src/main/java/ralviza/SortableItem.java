/*
 * Wraps an Item with an order value and text fields, and orders wrappers by the item's checked
 * state only.
 */
package ralviza;

import android.support.annotation.NonNull;
import android.widget.Button;

import com.evdenor.light.activity.set.SocialNetworkActivity;

public class SortableItem implements Comparable {

    public String label;
    public String subtitle;
    public Item item;
    public int order;

    @Override
    public int compareTo(@NonNull Object another) {
        // Casts the argument, so comparing with anything but a SortableItem throws
        // ClassCastException.
        return compareByChecked((SortableItem) another);
    }

    public SortableItem(int order, Item item) {
        this.item = item;
        this.order = order;
    }

    /**
     * Unchecked items sort before checked ones in ascending order; order, label and subtitle play
     * no part, so ties keep their relative order under a stable sort.
     */
    public int compareByChecked(@NonNull SortableItem another) {
        int l = item.isChecked() ? 1 : 0;
        int r = another.item.isChecked() ? 1 : 0;
        return l - r;
    }

    public interface Item {
        void bindSocialItem(SocialNetworkActivity.AppAdapter.ViewHolder holder);

        void bindButton(Button button);

        boolean isChecked();

        long getSortKey();

        void onAttach();

        void onDetach();

        void refresh();

        void onRemove();
    }

}
