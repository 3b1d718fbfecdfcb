/*
 * Base screen for the app's activities: it keeps one live instance per concrete class, inflates an
 * optional layout, tints the status bar and supplies the slide-animated navigation declared by
 * Navigator. Static blocks probe by reflection, once per class load, for a theme-id getter and for
 * vendor dark-status-bar flags, and those results steer applyStatusBarTint and
 * supportsDarkStatusBar. A static registry of weak references keyed by class name is written in
 * onCreate, cleared in onDestroy and read by isRunning. The navigation helpers mark intents with
 * "extra.has_anim" so that the opened screen's finish plays the reverse slide.
 */
package ralviza;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evdenor.light.R;
import com.evdenor.light.activity.fragment.NewFragmentActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public abstract class BaseActivity extends FragmentActivity implements Navigator {

    /**
     * Translucent mask used as the KitKat status-bar tint when applyStatusBarTint receives
     * Integer.MIN_VALUE instead of a color.
     */
    protected static final int defaultStatusMaskColor = Color.parseColor("#20000000");
    /**
     * Resolved lazily by setLoading from the window's runtime class and shared by every instance;
     * the lookup is guarded by the activityRegistry lock.
     */
    private static Method extraFlagsMethod;
    private static Method themeResIdMethod;
    /**
     * Static cache for getStatusBarHeight; -1 means not yet resolved, so the resource lookup
     * repeats until it finds the dimension.
     */
    private static int cachedStatusBarHeight = -1;


    static {
        try {
            // Looked up by reflection. If it is absent, the method stays null and readThemeResId
            // returns 0.
            themeResIdMethod = ContextThemeWrapper.class.getMethod("getThemeResId");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            themeResIdMethod = null;
        }
    }
    /**
     * 魅族状态栏 文字图标着色
     */
    private static int meizuDarkFlag;
    private static Field meizuFlagsField;
    private static int miuiDarkFlag;

    static {
        // Integer.MIN_VALUE marks the flag as unavailable; every caller compares against it before
        // using the flag.
        miuiDarkFlag = Integer.MIN_VALUE;
        try {
            Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the argument passed to getInt is ignored.
            miuiDarkFlag = field.getInt(clazz);
        } catch (Exception ignored) {
        }
    }

    static {
        meizuDarkFlag = Integer.MIN_VALUE;
        // The meizuFlags probe runs only when no miuiDarkFlag was found, so at most one of the two
        // flags ends up set.
        if (miuiDarkFlag == Integer.MIN_VALUE) {
            try {
                Field darkIconField = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                darkIconField.setAccessible(true);
                meizuFlagsField = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                meizuFlagsField.setAccessible(true);
                meizuDarkFlag = darkIconField.getInt(null);
            } catch (Exception e) {
            }
        }
        // The registry is created in this static block; its declaration below has no initializer,
        // so this assignment is kept.
        activityRegistry = new WeakHashMap<>();
    }

    /**
     * Maps a class name to a weak reference to the latest live instance; the weak values keep the
     * map from holding finished activities alive. Writes in onCreate and onDestroy are
     * synchronized on this map.
     */
    private static WeakHashMap<String, WeakReference<BaseActivity>> activityRegistry;

    /**
     * Filled lazily by getRunningInstance with the concrete class name.
     */
    private String activityKey;

    /**
     * Read from "extra.has_anim"; when true, finish plays the reverse slide.
     */
    private boolean hasEnterAnim = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call also sets activityKey, which the registry put below needs. Any older live
        // instance of the same class is finished so only one copy stays, unless it is a
        // NewFragmentActivity.
        BaseActivity runningInstance = getRunningInstance();
        if (runningInstance != null) {
            if (!(runningInstance instanceof NewFragmentActivity)) {
                runningInstance.finish();
            }
        }

        synchronized (activityRegistry) {
            activityRegistry.put(activityKey, new WeakReference<>(this));
        }

        try {
            // Only the navigation helpers put this extra; a screen started without it reads false.
            hasEnterAnim = getIntent().getBooleanExtra("extra.has_anim", false);
        } catch (Exception e) {
        }

        // A subclass returning -1 sets its own content view.
        if (getLayoutResId() != -1) {
            setContentView(getLayoutResId());
        }

        // shouldApplyStatusBar lets a subclass skip the whole status-bar step; getStatusBarColor
        // supplies the tint.
        if (shouldApplyStatusBar()) {
            applyStatusBarTint(getStatusBarColor());
        }
    }

    /**
     * True while a live instance of the given screen is registered.
     */
    public static boolean isRunning(Class<? extends BaseActivity> cls) {
        // Uses the class name, the same key onCreate writes; an entry whose activity was already
        // collected counts as not running.
        WeakReference<BaseActivity> reference = activityRegistry.get(cls.getName());
        return reference != null && reference.get() != null;
    }

    private BaseActivity getRunningInstance() {
        if (this.activityKey == null) {
            this.activityKey = this.getClass().getName();
        }
        // Null both when no entry exists and when the weak reference has been cleared.
        WeakReference<BaseActivity> reference = activityRegistry.get(activityKey);
        return reference == null ? null : reference.get();
    }

    /**
     * 子类重写返回布局资源，-1 时不设置布局
     */
    protected int getLayoutResId() {
        return -1;
    }

    /******************************updateStatusBarStyle****************************************/
    private int readThemeResId() {
        int resid = 0;
        try {
            // Yields the style resource this context wraps; applyStatusBarTint compares it with
            // R.style.AppTheme.
            resid = (Integer) themeResIdMethod.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    /**
     * 设置 Miui 状态栏深色模式
     */
    private void setLoading(boolean loading) {
        // Double-checked under the activityRegistry lock so concurrent callers resolve the method
        // once. If the window class has no setExtraFlags, the field stays null and the invoke
        // below throws, which is caught and printed.
        if (extraFlagsMethod == null) {
            synchronized (activityRegistry) {
                if (extraFlagsMethod == null) {
                    Class<?> windowClass = getWindow().getClass();
                    try {
                        extraFlagsMethod = windowClass.getMethod("setExtraFlags", int.class, int.class);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            Window window = getWindow();
            // The call always passes miuiDarkFlag as its second argument, and as its first either
            // that same flag (loading true) or 0 (loading false).
            int extraFlags = 0;
            if (loading) {
                extraFlags = miuiDarkFlag;
            }
            extraFlagsMethod.invoke(window, extraFlags, miuiDarkFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置Meizu 状态栏深色模式
     */
    private void setMeizuDarkMode(boolean darkMode) {
        // Null when the static probe failed, or when it never ran because miuiDarkFlag was found.
        if (meizuFlagsField == null) {
            return;
        }
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Sets or clears only the meizuDarkFlag bit and keeps every other bit; setAttributes
            // then applies the changed params to the window.
            int oldFlags = meizuFlagsField.getInt(lp);
            if (darkMode) {
                oldFlags |= meizuDarkFlag;
            } else {
                oldFlags &= ~meizuDarkFlag;
            }
            meizuFlagsField.setInt(lp, oldFlags);
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /******************************ActivityLifecycle****************************************/

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the window goes away.
        dismissLoading();
        super.onDestroy();
        // The entry is removed only while it still points at this instance. Example: A1 is open,
        // A2 of the same class starts, overwrites the key and finishes A1; A1's onDestroy then
        // sees A2 and removes nothing.
        if (getRunningInstance() == this) {
            synchronized (activityRegistry) {
                activityRegistry.remove(activityKey);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (hasEnterAnim) {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out_full);
        }
    }

    /**
     * Created on the first showLoading call and reused afterwards.
     */
    private SimpleLoadingDialog loadingDialog;

    public void showLoading(String text) {
        if (loadingDialog == null) {
            // The dialog is built once; later calls only change its text through setContent.
            loadingDialog = DialogFactory.createCustomDialog(this, text);
        }
        loadingDialog.setContent(text);
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A subclass returns false from isPageTracked to skip both the resume report and the pause
        // report.
        if (isPageTracked()) {
            ReportHelper.reportChannel(getPageName());
        }
    }

    protected boolean isPageTracked() {
        return true;
    }

    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isPageTracked()) {
            ReportHelper.reportDeviceToken(getPageName());
        }
    }

    /******************************openWithAnim/openWithData****************************************/
    public void openScreen(Class<?> targetClass) {
        openWithAnim(targetClass, false);
    }

    @Override
    public void openWithAnim(Class<?> targetClass, boolean force) {
        openWithData(targetClass, null, force);
    }

    public void openIntent(Intent intent) {
        // Marks the intent so the target's finish plays the reverse slide.
        intent.putExtra("extra.has_anim", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    public void openTab(Class<?> targetClass, String tab, Object data) {
        // data must be Serializable, or the cast below throws ClassCastException.
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("tab", tab);
        if (data != null) {
            intent.putExtra("extra.data", (Serializable) data);
        }
        // A non-empty tab also sets "extra.type", which BaseFragment.loadArguments reads into
        // type. Example: tab "sleep" gives 8, a tab not listed gives -1, and a null or empty tab
        // sets no type at all.
        if (!TextUtils.isEmpty(tab)) {
            int type = -1;
            if ("body_state".equals(tab)) {
                type = 22;
            } else if ("sleep".equals(tab)) {
                type = 8;
            } else if ("cardio".equals(tab)) {
                type = 1001;
            } else if ("sport".equals(tab)) {
                type = 7;
            } else if ("measure".equals(tab)) {
                type = 14;
            } else if ("guest_measure".equals(tab)) {
                type = 25;
            }
            intent.putExtra("extra.type", type);
        }
        openIntent(intent);
    }

    public void openIntentForResult(Intent intent, int requestCode) {
        intent.putExtra("extra.has_anim", true);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    public void openWithPayload(Class<?> cls, Object data) {
        openWithData(cls, data, false);
    }

    @Override
    public void openWithData(Class<?> cls, Object data, boolean force) {
        openWithDataFlags(cls, data, force, true);
    }

    /***
     * @param left  是否使用右侧滑入动画
     */
    public void openWithDataFlags(Class<?> cls, Object data, boolean force, boolean left) {
        Intent intent = new Intent(this, cls);
        //从栈中里寻找是否存在Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setFlags above overwrote any earlier flags, and CLEAR_TOP is then added, so the intent
        // carries both flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null) {
            intent.putExtra("extra.data", (Serializable) data);
        }
        // With force, the intent carries "extra.has_anim" and left picks the slide direction.
        // Without force it carries no such extra, so the target's finish plays no custom exit
        // slide, though the opening slide still runs.
        if (force) {
            openIntentAnim(intent, left);
        } else {
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        }
    }

    public void openIntentAnim(Intent intent, boolean left) {
        intent.putExtra("extra.has_anim", true);
        startActivity(intent);
        if (left) {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        } else {
            overridePendingTransition(R.anim.slide_left_in_full, R.anim.slide_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        // With one or no fragment transaction on the back stack the activity finishes instead of
        // popping, so the last fragment is never removed while the screen stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
    /******************************Status bar****************************************/

    /**
     * 状态栏高亮颜色
     *
     * @return colorInt
     */
    public int getStatusBarColor() {
        // White is used only where supportsDarkStatusBar reports that dark icons can be set;
        // otherwise the dark color is used.
        return getResources().getColor(supportsDarkStatusBar() ? R.color.default_status_white : R.color.default_status_dark);
    }

    /**
     * 是否使用带padding的状态栏
     */
    protected boolean shouldUseStatusPadding() {
        return true;
    }

    /**
     * 设置状态栏字体样式
     */
    protected boolean shouldApplyStatusBar() {
        return true;
    }

    /**
     * 是否需要margin，还是可以padding
     */
    protected boolean shouldAdjustContentMargin() {
        return true;
    }

    /**
     * 是黑色，还是白色图标
     */
    protected boolean supportsDarkStatusBar() {
        // True on API 23 and above, or when either vendor flag was resolved at class load.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                || miuiDarkFlag != Integer.MIN_VALUE
                || meizuDarkFlag != Integer.MIN_VALUE;
    }

    @TargetApi(21)
    private void applyStatusBarTint(final int sysUiVis) {
        // Below API 23 the vendor dark flags are applied only when the activity uses
        // R.style.AppTheme; from API 23 they are applied under every theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && readThemeResId() == R.style.AppTheme) {
            //修改状态栏字体颜，如魅族和Miui
            if (miuiDarkFlag != Integer.MIN_VALUE) {// MIUI
                setLoading(true);
            } else if (meizuDarkFlag != Integer.MIN_VALUE) {  // 魅族
                setMeizuDarkMode(true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //修改状态栏字体颜，如魅族和Miui
            if (miuiDarkFlag != Integer.MIN_VALUE) {// MIUI
                setLoading(true);
            } else if (meizuDarkFlag != Integer.MIN_VALUE) {  // 魅族
                setMeizuDarkMode(true);
            }
            // Integer.MIN_VALUE as the argument keeps the current bar color.
            if (sysUiVis == Integer.MIN_VALUE) {
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(sysUiVis);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21
            if (sysUiVis == Integer.MIN_VALUE) {
                return;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(sysUiVis);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && shouldUseStatusPadding()) {
            // Before API 21 the bar cannot be colored, so the status bar is made translucent and a
            // colored View of status-bar height is laid over the top of the content.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int tintColor = defaultStatusMaskColor;
            final ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            if (sysUiVis != Integer.MIN_VALUE) {
                tintColor = sysUiVis;
            }
            final View statusBarView = new View(this);
            final int statusBarHeight = getStatusBarHeight(BaseActivity.this);
            final ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);

            statusBarView.setBackgroundColor(tintColor);
            // The first content child is pushed down by the bar height, as a margin or as padding
            // depending on shouldAdjustContentMargin; the margin route needs that child's layout
            // params to be MarginLayoutParams.
            if (contentView.getChildAt(0) != null) {
                if (shouldAdjustContentMargin()) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentView.getChildAt(0).getLayoutParams();
                    mlp.topMargin = statusBarHeight;
                    contentView.getChildAt(0).setLayoutParams(mlp);
                } else {
                    contentView.getChildAt(0).setPadding(0, statusBarHeight, 0, 0);
                }
            } else {
                // With no child yet the offset is deferred to a posted Runnable, so a view set
                // later during creation is still offset; if there is still no child then, nothing
                // changes.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView.getChildAt(0) != null) {
                            if (shouldAdjustContentMargin()) {
                                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentView.getChildAt(0).getLayoutParams();
                                mlp.topMargin = statusBarHeight;
                                contentView.getChildAt(0).setLayoutParams(mlp);
                            } else {
                                contentView.getChildAt(0).setPadding(0, statusBarHeight, 0, 0);
                                statusBarView.bringToFront();
                            }
                        }
                    }
                });
            }
            // The tint view is added last and brought to front so it draws above the content
            // child.
            contentView.addView(statusBarView, params);
            statusBarView.bringToFront();
        }
    }

    /**
     * 获取状态栏的高度
     */
    public static int getStatusBarHeight(final Context context) {
        if (cachedStatusBarHeight < 0) {
            Resources resources = context.getResources();
            // Reads the platform's status_bar_height dimension; if the identifier is not found,
            // the cache stays -1 and -1 is returned.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                cachedStatusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return cachedStatusBarHeight;
    }

}
