package ralviza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.net.BaseModel;

/**
 * Base of the older screens: the layout given to the constructor, a title bar, then
 * initParams, initViews and initData in that order. Cloud answers arrive as onModelLoaded and
 * onModelFailed.
 */
public abstract class BaseActivity2 extends FragmentActivity implements ResponseCallback {

    private final int layoutResId;
    protected ActionBarHelper titleBar;
    /**
     * Time of the last first back press, for the press-twice-to-exit screens.
     */
    protected long lastBackPressedTime;
    protected int backPressInterval = 2000;

    public BaseActivity2(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        titleBar = new ActionBarHelper(this);
        initParams();
        initViews();
        initData();
    }

    public void initParams() {
    }

    public abstract void initViews();

    public abstract void initData();

    public void setHeaderTitle(int resId) {
        titleBar.setTitle(resId);
    }

    public UserModel getCurrentUser() {
        return LightApplication.getInstance().getUserModel();
    }

    public void launch(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * With anim the new screen slides in from the right.
     */
    public void launch(Class<?> cls, boolean anim) {
        startActivity(new Intent(this, cls));
        if (anim) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    /**
     * Opens the screen with data as its "data" extra.
     */
    public void launch(Class<?> cls, String data, boolean anim) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("data", data);
        startActivity(intent);
        if (anim) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    /**
     * Opens the screen with data as its "extra.data" extra; with anim the new screen slides in
     * from the right.
     */
    public void startPageWithData(Class<?> cls, Object data, boolean anim) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("extra.data", (java.io.Serializable) data);
        startActivity(intent);
        if (anim) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    public void showToast(int resId) {
        ToastUtils.showToast(this, resId);
    }

    public void showToast(String text) {
        ToastUtils.showToast(this, text);
    }

    public void onModelLoaded(BaseModel model) {
    }

    /**
     * Shows why the request failed.
     */
    public void onModelFailed(BaseModel model) {
        if (model.getRC() == -9999) {
            showToast(R.string.err_no_network);
        } else if (!TextUtils.isEmpty(model.getError())) {
            showToast(model.getError());
        } else if (!TextUtils.isEmpty(model.getError_msg())) {
            showToast(model.getError_msg());
        } else {
            showToast(R.string.err_unknow);
        }
    }

    @Override
    public void onSuccess(BaseModel response) {
        onModelLoaded(response);
    }

    @Override
    public void onFailure(BaseModel response) {
        onModelFailed(response);
    }

    @Override
    public void onRequestCode(String requestCode) {
    }
}
