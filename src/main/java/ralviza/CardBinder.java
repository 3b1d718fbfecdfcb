package ralviza;

import android.view.View;

/**
 * A list card that fills its inflated view from one record and hands that view back. The date-list
 * cards (CardHolder) name these bindData and getRootView, the home cards (MainCard) updateData and
 * getCardView; each pair answers for the other, so a card implements one name of each pair.
 */
public interface CardBinder {

    default void bindData(HomeSubDataModel row) {
        updateData(row);
    }

    default void updateData(HomeSubDataModel item) {
        bindData(item);
    }

    default View getRootView() {
        return getCardView();
    }

    default View getCardView() {
        return getRootView();
    }
}
