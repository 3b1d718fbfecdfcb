/*
 * Runs the splash screen as a chain of handler messages. onCreate sets up views only when
 * NewHomeActivity is not already running. startInit queues LoadingInitCallback on the application
 * and arms MSG_RENDER_TIMEOUT, which schedules MSG_GO_NEXT, which in turn picks the next screen.
 * The static accessors give code outside the class, such as the draw callback, reveal runnable and
 * fade listener created here, access to private methods and fields.
 */
package com.evdenor.light.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ralviza.BaseActivity;
import ralviza.LoadingRevealRunnable;
import ralviza.FadeInEndListener;
import ralviza.LoadingInitCallback;
import ralviza.LoadingDrawCallback;
import ralviza.CallbackHandler;
import ralviza.HandlerCallback;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.home.NewHomeActivity;
import com.evdenor.light.activity.set.NewFirstActivity;
import com.evdenor.light.utils.widget.OnDrawView;

/**
 * Splash screen: plays the icon reveal, runs application initialization, then opens NewHomeActivity
 * when an account is logged in, or NewFirstActivity otherwise, and finishes itself.
 */
public class LoadingActivity extends BaseActivity implements HandlerCallback{
	/**
	 * Message codes handled in handleMessage; MSG_GO_NEXT leads to goToNextScreen and
	 * MSG_RENDER_TIMEOUT only schedules it.
	 */
	private static final int MSG_GO_NEXT = 1000;
	private static final int MSG_RENDER_TIMEOUT = 1001;
	/**
	 * Delay in ms before MSG_GO_NEXT when no user model is present, against 500 ms for a logged-in
	 * user.
	 */
	private static final int MAX_DRAW_INTERVAL = 3000;

	/**
	 * Delivers delayed messages back to handleMessage through the HandlerCallback interface.
	 */
	private CallbackHandler handler=new CallbackHandler(this);
	private RelativeLayout loadingLayout;

	public static void runFadeIn(LoadingActivity activity) {
		activity.fadeInLayout();
	}

	public static void runAnimateFromSource(LoadingActivity activity, Intent intent) {
		activity.animateFromSource(intent);
	}

	public static RelativeLayout getLoadingLayout(LoadingActivity activity) {
		return activity.loadingLayout;
	}

	public static void runStartInit(LoadingActivity activity) {
		activity.startInit();
	}

	public static CallbackHandler getHandler(LoadingActivity activity) {
		return activity.handler;
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_loading;
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what==MSG_RENDER_TIMEOUT) {
            // Example via this timeout path: counting from startInit, a logged-in user reaches the
            // next screen after 15000 + 500 = 15500 ms, otherwise after 15000 + 3000 = 18000 ms.
            this.handler.sendEmptyMessageDelayed(MSG_GO_NEXT, LightApplication.getInstance().getUserModel() != null ? 500 : MAX_DRAW_INTERVAL);
        } else if(msg.what==MSG_GO_NEXT)
            goToNextScreen();
    }
	
	protected boolean checkHomeRunning() {
		// When NewHomeActivity is already up, it is brought to the front, this screen finishes, and
		// false is returned.
		if(isRunning(NewHomeActivity.class)) {
			Intent intent=new Intent(this, NewHomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Zero animation resources suppress the window transition into the splash.
		overridePendingTransition(0, 0);
		// Window attributes are changed before super.onCreate, so they are in place before the
		// base class runs.
		applyWindowFlags();
		super.onCreate(savedInstanceState);
		// When checkHomeRunning returns false this screen is already finishing, so views and data
		// are never set up.
		if (checkHomeRunning()) {
			initViews();
			initData();
		}
	}

	public void initViews() {
		// Cached for the reveal, the fade-in and the accessor used by outside helpers.
		loadingLayout=(RelativeLayout)this.findViewById(R.id.loading_view_layout);
		OnDrawView drawView=(OnDrawView)this.findViewById(R.id.loading_draw_view);
		drawView.setOnDrawCallback(new LoadingDrawCallback(this));
	}

    public void applyWindowFlags() {
        WindowManager.LayoutParams params=this.getWindow().getAttributes();
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        this.getWindow().setAttributes(params);
    }

	public void initData() {
	}
	
	/**
	 * Places home_loading_icon at the launch source bounds, then after 100 ms posts
	 * LoadingRevealRunnable with the start and end coordinates of the move to the centre icon.
	 */
	private void animateFromSource(Intent intent) {
		Resources res=getResources();
		final int viewSize=res.getDimensionPixelSize(R.dimen.loading_animation_max_size);
		Rect rect=intent.getSourceBounds();
		// When the intent carries no source bounds, a viewSize square is built, centred
		// horizontally and starting at half the window height; e.g. decor 1080x1920 and viewSize
		// 200 give left 440, right 640, top 960, bottom 1160.
		if(rect==null) {
			rect=new Rect();
			rect.top=this.getWindow().getDecorView().getHeight()/2;
			rect.bottom=rect.top+viewSize;
			rect.left=this.getWindow().getDecorView().getWidth()/2-viewSize/2;
			rect.right=rect.left+viewSize;
		}
		if (rect != null) {
			View imageView=this.findViewById(R.id.home_loading_icon);
			View endImageView=this.findViewById(R.id.loading_center_icon);
			final Rect endRect=new Rect();
			endImageView.getGlobalVisibleRect(endRect);
			// fromX centres a viewSize-wide icon on the source rect (fallback above: centerX 540
			// minus 100 gives 440); the end point is the top-left of the centre icon's visible
			// global rect.
			final float fromX=rect.centerX()-viewSize/2, fromY=rect.top, toX=endRect.left, toY=endRect.top;
			imageView.setX(fromX);
			imageView.setY(fromY);

			imageView.postDelayed(new LoadingRevealRunnable(this, viewSize, endImageView, imageView, fromX, toX, fromY, toY), 100);
		} else {
			//直接显示
			loadingLayout.setVisibility(View.VISIBLE);
			startInit();
		}
	}

	private void fadeInLayout() {
		// Fades loadingLayout from alpha 0 to 1 over 300 ms; FadeInEndListener is told when the
		// animation ends.
		ObjectAnimator oa = ObjectAnimator.ofFloat(loadingLayout, "alpha", 0, 1);
		oa.addListener(new FadeInEndListener(this));
		oa.setDuration(300).start();
	}

	private void startInit() {
		LightApplication.getInstance().enqueueCallback(new LoadingInitCallback(this));
		// The 15-second timeout is the path to navigation shown here, via MSG_RENDER_TIMEOUT and
		// then MSG_GO_NEXT.
		this.handler.sendEmptyMessageDelayed(MSG_RENDER_TIMEOUT, 15*1000);
	}
	
	/**
	 * Returning false makes onBackPressed ignore back on the splash; a subclass can override it to
	 * allow leaving.
	 */
	protected boolean isBackAllowed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		if (isBackAllowed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending navigation and the timeout are dropped when this screen is destroyed.
		handler.removeMessages(MSG_GO_NEXT);
		handler.removeMessages(MSG_RENDER_TIMEOUT);
	}
	
	private void goToNextScreen() {
		// The user model is checked at navigation time, so it reflects whatever initialization has
		// produced by then.
		if(LightApplication.getInstance().getUserModel()!=null) openScreen(NewHomeActivity.class);
		else {
            // Disconnect errors are printed and ignored so NewFirstActivity still opens.
            try {
                LightApplication.getInstance().getService().disconnect(LightApplication.getDeviceSn());
            } catch(Exception e) {
                e.printStackTrace();
            }
			// Device state is reset after the disconnect attempt and before NewFirstActivity
			// opens.
			LightApplication.resetDevice();

			openScreen(NewFirstActivity.class);
		}
		// Both branches finish the splash so it does not remain in the back stack.
		finish();
	}
}
