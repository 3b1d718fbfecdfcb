package ralviza;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;

/**
 * Base of the detail screens of one record. The record comes in the "extra.data" extra (none for
 * screens that show no record) and is read before initViews and initData run. The title bar's right button shares a picture of the
 * capture view (or of the whole screen). Screens with two faces (summary and chart) switch
 * between them with toggleView.
 */
public abstract class BaseDetailActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * The record shown, or null when the screen was opened without one.
     */
    protected HomeSubDataModel record;

    /**
     * The signed-in user, for the values that depend on the body (calories, sleep score).
     */
    protected UserModel profile;

    protected Context context = this;

    private View captureView;

    private boolean chartShown;

    private UpdateDataReceiver updateReceiver = new UpdateDataReceiver() {
        @Override
        protected void onUpdateData(int type, long tid) {
            if (record != null && tid == record.getItemId()) {
                DataRecord stored = CursorReader.findByIdFromProvider(BaseDetailActivity.this, tid);
                if (stored != null) {
                    record.setValue(stored.getValue());
                    record.favorite = stored.favorite;
                    onDataUpdate();
                }
            }
        }
    };

    private NewDataReceiver newDataReceiver = new NewDataReceiver() {
        @Override
        public void onNewData(int type, long tid) {
            if (record != null && type == record.getType()) {
                onDataRefresh();
            }
        }
    };

    public BaseDetailActivity(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void initParams() {
        record = (HomeSubDataModel) getIntent().getSerializableExtra("extra.data");
        profile = getCurrentUser();
        if (record != null && TextUtils.isEmpty(record.getValue())) {
            onDataEmpty();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setRightButton(android.R.drawable.ic_menu_share, this);
        updateReceiver.register();
        newDataReceiver.register();
    }

    @Override
    public void onDestroy() {
        updateReceiver.unregister();
        newDataReceiver.unregister();
        super.onDestroy();
    }

    /**
     * Shares the picture of the screen from the title bar's right button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == titleBar.getRightButtonId()) {
            ShareHelper.shareWithImage(this, new ShareHelper.ShareCallback() {
                @Override
                public Bitmap getShareBitmap() {
                    return takeScreenshot();
                }
            });
        }
    }

    /**
     * The view whose picture is shared; without one the whole screen is taken.
     */
    public void setCaptureView(View view) {
        captureView = view;
    }

    /**
     * Draws the capture view, or the screen's content, into a new bitmap on the content's
     * background colour.
     */
    public Bitmap takeScreenshot() {
        View view = captureView;
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            view = getWindow().getDecorView();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * A tap on the screen's container switches between its two faces.
     */
    protected void initToggle() {
        View container = findViewById(R.id.container);
        if (container != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleView();
                }
            });
        }
    }

    protected void toggleView() {
        if (chartShown) {
            showSummary();
        } else {
            showChart();
        }
    }

    protected void showSummary() {
        chartShown = false;
    }

    protected void showChart() {
        chartShown = true;
    }

    /**
     * Hides hide1 and hide2 and shows show1 and show2, animating the change inside parent.
     */
    protected void switchViews(ViewGroup parent, View hide1, View show1, View hide2, View show2) {
        if (parent != null && parent.getLayoutTransition() == null) {
            parent.setLayoutTransition(new LayoutTransition());
        }
        hide1.setVisibility(View.GONE);
        hide2.setVisibility(View.GONE);
        show1.setVisibility(View.VISIBLE);
        show2.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the record holds no data to show.
     */
    protected void onDataEmpty() {
        finish();
    }

    /**
     * Called when the record shown was changed and has been read again.
     */
    protected void onDataUpdate() {
        initData();
    }

    /**
     * Called when a new record of the shown record's type has arrived: the screens that show the
     * other records of the day read them again.
     */
    protected void onDataRefresh() {
        initData();
    }
}
