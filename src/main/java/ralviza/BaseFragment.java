/*
 * Base fragment for screens hosted by a BaseActivity that also implements FragmentHost. It reads
 * the record list and type from the host activity's intent, reports the record's state to the
 * host, and listens on the shared event bus. Two subscribers with different lifetimes share its
 * state: ItemUpdateListener, registered from onCreate to onDestroy, keeps item and items current,
 * while BusEventHandler, registered only between onResume and onPause, handles share and record
 * taps using the current item.
 */
package ralviza;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.MyRecordActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity = null;
    protected Resources    resources = null;

    protected HomeSubDataModel item;
    protected ArrayList<HomeSubDataModel> items;

    protected View rootView;
    protected int  type;

    private BusEventHandler busEventHandler = new BusEventHandler();
    private ItemUpdateListener dataListener = new ItemUpdateListener();

    protected FragmentHost host;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must be both a BaseActivity and a FragmentHost, or these casts throw
        // ClassCastException.
        this.activity  = (BaseActivity) activity;
        this.host      = (FragmentHost) this.activity;
        this.resources = activity.getResources();
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Arguments are loaded first so the host calls below see the record from the intent.
        loadArguments();

        if (item != null) {
            host.setLoading(item.favorite);
        } else {
            host.showEmptyState();
        }

        // A FilteredRecordItem also reports loaded and then error, after the setLoading call
        // above.
        if (item instanceof FilteredRecordItem) {
            host.onItemLoaded();
            host.showErrorState();
        }
    }

    /**
     * Subclasses override this to fill the share content; returning null makes the share event
     * show a toast instead of the dialog.
     */
    protected ShareHelper.ShareContent createShareModel() {
        ShareHelper.ShareContent model = new ShareHelper.ShareContent();
        return model;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean allowsBack() {
        return false;
    }

    protected View findView(int id) {
        // Valid only after a subclass has assigned rootView.
        return rootView.findViewById(id);
    }

    public void onFragmentShown() {}
    public void onFragmentHidden() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getBus().unregister(dataListener);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, so record updates arrive even while the
        // fragment is paused.
        BusHolder.getBus().register(dataListener);
    }
    private boolean visibleFlag = false;

    @Override
    public void onPause() {
        super.onPause();
        // The shown and hidden hooks fire only while visibleFlag is true.
        if (visibleFlag) {
            onFragmentHidden();
        }
        BusHolder.getBus().unregister(busEventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (visibleFlag) {
            onFragmentShown();
        }
        BusHolder.getBus().register(busEventHandler);

    }

    public void openIntent(Intent intent) {
        activity.openIntent(intent);
    }

    /**
     * 从Activity中传递过来的参数
     */
    public final void loadArguments() {
        // Reads the host activity's intent extras, not the fragment arguments, so every fragment
        // of one activity sees the same values. "extra.data" must hold a non-empty ArrayList of
        // HomeSubDataModel, and item becomes its first element.
        Bundle bundle = activity.getIntent().getExtras();

        if (bundle.containsKey("extra.data")) {
            items = (ArrayList<HomeSubDataModel>) bundle.getSerializable("extra.data");
            item  = items.get(0);
        }

        if (bundle.containsKey("extra.type")) {
            type = bundle.getInt("extra.type");
        }
    }

    public class ItemUpdateListener {
        private ItemUpdateListener() {}

        @Subscribe
        public void onEvent(final RecordEvents.Wrapper wrapper) {
            // item is updated only once it has been loaded. Every entry in items with the same id
            // is replaced, not only the first.
            if (item != null && item.getItemId() == wrapper.item.getItemId()) {
                item = wrapper.item;
                if (host != null) {
                    host.setLoading(item.favorite);
                }
            }

            if (items != null) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    if (items.get(i).getItemId() == wrapper.item.getItemId()) {
                        items.set(i, wrapper.item);
                    }
                }
            }
        }

    }

    public class BusEventHandler {
        @Subscribe
        public void onEvent(final Creator ready) {
            ShareHelper.ShareContent model = createShareModel();
            if (model != null) {
                ShareHelper.showShareDialog(
                  activity,
                  model);
            } else {
                ToastUtils.showToast(activity, R.string.detail_cannot_share);
            }

            // item must be non-null here, or getType throws.
            ReportHelper.reportShare(item.getType());
        }

        @Subscribe
        public void onEvent(final RecordEvents tap) {
            // A record that is not a favorite opens the journal dialog with host as callback; a
            // favorite opens MyRecordActivity with the record and the slide animation flagged.
            if (!item.favorite) {
                ShareHelper.showJournalDialog(
                  activity,
                  item,
                  host);
            } else {
                activity.openWithData(
                  MyRecordActivity.class,
                  item,
                  true);
            }
        }
    }

    /**
     * 宿主Activity实现此接口
     */
    public interface FragmentHost {
        /**
         * Receives the record's favorite flag, both when the view is created and whenever
         * ItemUpdateListener gets an update for item.
         */
        public void setLoading(boolean isFavorite);

        public void onItemLoaded();

        public void showEmptyState();

        public void showErrorState();

        public void onDataReady();

        void hideEmptyState();
    }

}
