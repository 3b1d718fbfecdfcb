/*
 * Adapts View.OnClickListener to PositionClickCallback by pairing each click with the position
 * fixed when the listener was built.
 */
package ralviza;

import android.view.View;

/**
 * Listens and pass onClick events up to {@link PositionClickCallback}.
 */
public final class PositionClickListener implements View.OnClickListener {

    public interface PositionClickCallback {
        void onPositionClick(final int position, final View view);
    }

    final PositionClickCallback callback;
    /**
     * Fixed at construction, so a view rebound to another position needs a new listener.
     */
    final int position;

    public PositionClickListener(final PositionClickCallback callback, final int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        callback.onPositionClick(position, view);
    }
}
