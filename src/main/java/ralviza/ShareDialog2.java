/*
 * Builds a share dialog for one ShareContent and, when a platform icon is tapped, renders a
 * separate off-screen share image from it. The constructor picks one of four dialog layouts by
 * content type and item count. Each bind step fills the dialog views and copies the shown date,
 * items, summary, color and pictures into a ShareData. On a platform click, createSharePicView
 * inflates a matching image layout filled from that ShareData or from the ShareContent.
 * shareToPlatform measures it 720 pixels wide and at least 1280 high, saves it as a JPEG and hands
 * it to OnekeyShare. A SummaryListener registered on the event bus from setup until dismiss
 * replaces the summary text whenever a SummaryEvent arrives.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evdenor.light.R;
import com.evdenor.light.activity.ShareInputActivity;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.utils.widget.CHRCurveView;
import com.evdenor.light.utils.widget.MoodDiagramView;

import ralviza.ShareHelper.ShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for cancel, the summary text and every platform icon; onClick tells
 * them apart by view id.
 */
public class ShareDialog2 extends Dialog implements OnClickListener {
	/**
	 * Host activity; it supplies resources and strings, inflates most share views, starts the
	 * summary editor and is passed to OnekeyShare.
	 */
	private Activity activity;
	/**
	 * Content to share, set before setupLayout runs; it is read again at share time by
	 * fillChrDisplay, fillBodyStateDisplay and the type checks in shareToPlatform.
	 */
	private ShareContent info;
	/**
	 * Set in bindSummary; its text becomes the share title and text and is copied into every share
	 * image.
	 */
	private TextView summaryView;
	/**
	 * Row that addPlatformIcons fills with one icon per entry of platformNames.
	 */
	private LinearLayout selectPanel;
	
	/**
	 * 分享到的平台
	 */
	private static final String[] platformNames = {
		Wechat.NAME, 
		WechatMoments.NAME,
		SinaWeibo.NAME,
		WechatFavorite.NAME
	};
	/**
	 * Gates the debug logging and stack trace printing in shareToPlatform; while it is false,
	 * nothing is logged.
	 */
	private static final Boolean debugLog = false;
	/**
	 * Snapshot of what the dialog shows, built during setup and used to fill the generic share
	 * image; bindSummary creates a new one each time it runs.
	 */
	private ShareData shareData;
	/**
	 * Null until bindSummary runs, so every getColor call on it must come after that step.
	 */
	private Resources resources;
	/**
	 * Non-null only while registered on the bus; the null checks in registerEvents and dismiss
	 * keep at most one registration.
	 */
	private SummaryListener summaryListener;

	/**
	 * Builds the whole dialog at once, so info must be fully populated before construction; the
	 * window behind the dialog is then dimmed to 40 percent.
	 */
	public ShareDialog2(Activity activity, ShareContent info) {
		super(activity, R.style.MyTheme_CustomDialog);
		this.info = info;
		this.activity = activity;
		setupLayout(info);
        getWindow().setDimAmount(0.4f);
	}
	
	/**
	 * Chooses the layout by type: 7 and 9 each have their own layout, 6 uses the body-state layout
	 * only when bodyState is present, and everything else, including type 6 without bodyState,
	 * goes through the generic layout with panels chosen by item count. bindSummary always runs
	 * right after setContentView because the later bind steps use the summaryView, resources and
	 * shareData it sets.
	 */
	private void setupLayout(ShareContent info) {
		if (info.type == 7) {
			setContentView(R.layout.share_manualscan_dialog);
			bindSummary(info);
			bindManualScanView(info);
		}
		else if (info.type == 9) {
			setContentView(R.layout.share_chr_dialog);
			bindSummary(info);
			bindChrView(info);
		}
		else if (info.type == 6 && info.bodyState != null) {
			setContentView(R.layout.share_daily_bodystate_dialog);
			bindSummary(info);
			bindBodyStateView(info);
		}
		else {
			setContentView(R.layout.share_dialog);
			bindSummary(info);
			bindInfoPanels(info);
		}
		
		// Runs after the branch because it needs selectPanel from bindSummary; registerEvents
		// comes last so the listener only exists once the views are bound.
		addPlatformIcons();
		registerEvents();
	}
	
	/**
	 * 分享身心状态
	 */
	private void bindBodyStateView(ShareContent info) {
		// Fills the body-state dialog from info.bodyState, which setupLayout has checked is
		// non-null. It adds nothing to shareData.items, and createSharePicView later relies on
		// that empty list to pick the body-state image layout.
		TextView shareInfo = (TextView) this.findViewById(R.id.share_date_info);
		shareInfo.setTextColor(resources.getColor(R.color.share_bodystate_purple));
		
		LinearLayout fatigueLayout = (LinearLayout) this.findViewById(R.id.share_fatigue_content);
		// Replaces any summary text with a fixed body-state message; tapping it still opens the
		// editor.
		summaryView.setText(getContext().getString(R.string.body_status_share_default_desc));
		summaryView.setOnClickListener(this);
		MoodDiagramView moodDiagram = (MoodDiagramView) this.findViewById(R.id.share_body_view);
		
		TextView moodTitle = (TextView) this.findViewById(R.id.share_mood_title);
		TextView fatigueTitle = (TextView) this.findViewById(R.id.share_fatigue_title);
		
		// Index 0 of the percent array is skipped, and each non-zero entry from index 1 on becomes
		// one row. For percents {p, 0, 30, 70, 0}, two rows are added (type 2 at 30 and type 3 at
		// 70) and the fatigue title is shown.
		boolean hasLabel = false;
		int levels[] = info.bodyState.getFatiguePercents();
		for (int i=1; i<levels.length; i++) {
			if (levels[i] != 0) {
				if (!hasLabel) {
					hasLabel = true;
				}
				addFatigueItem(fatigueLayout, i, levels[i], false);			
			}
		}
		
		if (hasLabel) {
			fatigueTitle.setVisibility(View.VISIBLE);
			fatigueLayout.setVisibility(View.VISIBLE);
		}
		else {
			fatigueTitle.setVisibility(View.GONE);
			fatigueLayout.setVisibility(View.GONE);
		}
		
		HashMap<Integer, MoodModel> shareMoodList = null;
		if (info.bodyState != null) {
			shareMoodList = info.bodyState.getMoods();
		}
		
		// Without mood data the diagram and its title are hidden, and the fatigue part gets
		// minimum heights and a 65dp top margin to take up the freed space.
		if (shareMoodList != null) {
			moodDiagram.setData(shareMoodList);
			moodTitle.setVisibility(View.VISIBLE);
		}
		else {
			moodTitle.setVisibility(View.GONE);
			moodDiagram.setVisibility(View.GONE);
			
			summaryView.setMinimumHeight((int)DataUtils.dpToPx(getContext(), 60));
			fatigueLayout.setMinimumHeight((int) DataUtils.dpToPx(getContext(), 156));
			
			LinearLayout.LayoutParams titleMml = (LinearLayout.LayoutParams) fatigueTitle.getLayoutParams();
			titleMml.setMargins(titleMml.leftMargin, (int)DataUtils.dpToPx(getContext(), 65),
					titleMml.rightMargin, titleMml.bottomMargin);
			fatigueTitle.setLayoutParams(titleMml);
			
			// Measures the scroll content with no width limit and at most 405dp of height, then
			// pins its layout height to the result, so the area shrinks to its content but never
			// exceeds 405dp.
			View scrollContent = findViewById(R.id.share_scroll_content);
			scrollContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec((int)DataUtils.dpToPx(getContext(), 405), MeasureSpec.AT_MOST));
			ViewGroup.LayoutParams scrollLayoutParams = scrollContent.getLayoutParams();
			scrollLayoutParams.height = scrollContent.getMeasuredHeight();
			scrollContent.setLayoutParams(scrollLayoutParams);
		}
	}
	
	/**
	 * Adds one labelled progress row: share=false uses the dialog row layout, true the share-image
	 * row layout. fatigueType picks the progress drawable for 1 to 4 and indexes the
	 * dt_fatigue_type array at fatigueType-1, so type 1 shows entry 0.
	 */
	private void addFatigueItem(LinearLayout fatigueLayout, int fatigueType, int fatiguePercent, boolean share) {
		View view;
		if (!share) {
			view = getLayoutInflater().inflate(R.layout.fatigue_info_layout, null);	
		}
		else {
			view = getLayoutInflater().inflate(R.layout.fatigue_share_pic_single_content, null);	
		}
		
		TextView textFatigueType = (TextView) view.findViewById(R.id.fatigue_type);
		TextView textFatiguePercent = (TextView) view.findViewById(R.id.fatigue_percentage);
		ProgressBar fatiguePB = (ProgressBar) view.findViewById(R.id.fatigue_progress_bar);
		
		Resources resources = activity.getResources();
		if (fatigueType == 1) {
			fatiguePB.setProgressDrawable(resources.getDrawable(R.drawable.share_progress_drawable_not_tired));
		}	
		else if (fatigueType == 2) {
			fatiguePB.setProgressDrawable(resources.getDrawable(R.drawable.share_progress_drawable_slightly));
		}
		else if (fatigueType == 3) {
			fatiguePB.setProgressDrawable(resources.getDrawable(R.drawable.share_progress_drawable_moderate));
		}
		else if (fatigueType == 4) {
			fatiguePB.setProgressDrawable(resources.getDrawable(R.drawable.share_progress_drawable_severe));
		}
		
		String[] fatigueTypes = activity.getResources().getStringArray(R.array.dt_fatigue_type);
		textFatigueType.setText(fatigueTypes[fatigueType-1]);
		textFatiguePercent.setText(fatiguePercent + "%");
		// The bar runs on a 0 to 100 scale, so the percent value is used as the progress
		// unchanged.
		fatiguePB.setMax(100);
		fatiguePB.setProgress(fatiguePercent);
		
		fatigueLayout.addView(view);
	}

	/**
	 * Setup shared by every layout: caches resources, wires cancel and the summary, creates a
	 * fresh ShareData and stores the date as the TextView shows it, so the share image reuses that
	 * exact text.
	 */
	private void bindSummary(ShareContent info) {
		resources = activity.getResources();
		summaryView = (TextView) this.findViewById(R.id.share_summary);
		summaryView.setOnClickListener(this);
		selectPanel = (LinearLayout) this.findViewById(R.id.share_select_pannel);
		shareData = new ShareData();
		
		this.findViewById(R.id.share_cancel).setOnClickListener(this);
		TextView shareInfo = (TextView) this.findViewById(R.id.share_date_info);
		shareInfo.setText(info.date);
		
		shareData.date = shareInfo.getText();
		this.info.type = info.type;
		shareData.type = info.type;
	}

	/**
	 * Adds a 30dp square icon with a 20dp right gap for each platform name, in array order. Each
	 * icon gets a fixed id so onClick can map a tap back to a platform name. A single LayoutParams
	 * instance is shared by all icons.
	 */
	private void addPlatformIcons() {
		//just create the view/bg params
		LayoutParams bgParams = new LayoutParams(new ViewGroup.LayoutParams((int)DataUtils.dpToPx(activity, 30), (int)DataUtils.dpToPx(activity, 30)));
		bgParams.setMargins(0, 0, (int) DataUtils.dpToPx(activity, 20), 0);
		bgParams.gravity = Gravity.CENTER_VERTICAL;
		
		for (String platName : platformNames) {
			View bg = new View(activity);
			bg.setLayoutParams(bgParams);
			
			if (Wechat.NAME.equals(platName)) {
				bg.setId(R.id.share_wx);
				bg.setBackgroundResource(R.drawable.share_icon_wx);
				bg.setOnClickListener(this);
			}
			else if (WechatMoments.NAME.equals(platName)) {
				bg.setId(R.id.share_wxmoment);
				bg.setBackgroundResource(R.drawable.share_icon_wxcircle);
				bg.setOnClickListener(this);
			}
			else if (QQ.NAME.equals(platName)) {
				bg.setId(R.id.share_qq);
				bg.setBackgroundResource(R.drawable.share_icon_qq);
				bg.setOnClickListener(this);
			}
			else if (SinaWeibo.NAME.equals(platName)) {
				bg.setId(R.id.share_weibo);
				bg.setBackgroundResource(R.drawable.share_icon_weibo);
				bg.setOnClickListener(this);
			}
			else if (WechatFavorite.NAME.equals(platName)) {
				bg.setId(R.id.share_wxfavorite);
				bg.setBackgroundResource(R.drawable.share_icon_wxfavorite);
				bg.setOnClickListener(this);
			}
			
			selectPanel.addView(bg);
		}
	}
	
	/**
	 * Clears old share images and initializes ShareSDK before any share can be tapped, then
	 * registers one SummaryListener on the bus; dismiss undoes the registration.
	 */
	private void registerEvents() {
		cleanSharedPics();
		ShareSDK.initSDK(activity);
		if (summaryListener == null) {
			summaryListener = new SummaryListener();
			BusHolder.getBus().register(summaryListener);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (summaryListener != null) {
			BusHolder.getBus().unregister(summaryListener);
			summaryListener = null;
		}
	}
	
	/**
	 * On the first run, when the share_buff_pic_clean flag is unset, every .jpg in the image
	 * directory is deleted and the flag is set. On later runs only share_pic_*.jpg files, the
	 * names shareToPlatform writes, are removed. A missing directory still sets the flag, but a
	 * null listFiles result returns before setting it, so the full cleanup is tried again next
	 * time.
	 */
	private void cleanSharedPics() {
		boolean hasDel = LightProvider.getScspBoolean("share_buff_pic_clean");
		File shareDir = new File(AppConstants.IMAGE_DIR);
		if (shareDir.exists() && shareDir.isDirectory()) {
			File[] files = shareDir.listFiles();
			if (files == null) { return ; }
			for (File child : files) {
				if (child.isFile() && child.getName().endsWith(".jpg")) {
					if (!hasDel){
						child.delete();
					} else if (child.getName().startsWith("share_pic_")) {
						child.delete();
					}
				}
			}
		}
		if (!hasDel) {
			LightProvider.putScspBoolean("share_buff_pic_clean", true);
		}
	}
	
	/**
	 * 分享胸压图
	 */
	private void bindChrView(ShareContent info) {
		// Fills the chr dialog: each item becomes one row, with the divider hidden on the last
		// row, and is copied into shareData in the same order.
		TextView shareInfo = (TextView) this.findViewById(R.id.share_date_info);
		shareInfo.setTextColor(resources.getColor(R.color.CP1));
		
		LinearLayout chrLayout = (LinearLayout) this.findViewById(R.id.share_chr_result_content);
		summaryView.setText(getContext().getString(R.string.share_manualscan_defaultmsg));
		summaryView.setOnClickListener(this);
		CHRCurveView chrView = (CHRCurveView) findViewById(R.id.share_chrhr_view);
		
		int len = info.items.length;
		for (int i=0; i<len; i++){
			addChrItem(chrLayout, info.items[i].title, info.items[i].value, info.items[i].unit, false, i == len-1);
			shareData.addItem(new ShareItem(info.items[i].title, info.items[i].value, info.items[i].unit));
		}
		
		// The curve needs levels. Without them the curve is hidden and the scroll content is
		// capped at 405dp, the same way bindBodyStateView does it.
		if (info.levels != null) {
			chrView.setData(info.chrData.hearts, info.chrData.beginTime, info.chrData.spendTime, info.levels);
		}
		else {
			chrView.setVisibility(View.GONE);
			View scrollContent = findViewById(R.id.share_scroll_content);
			scrollContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec((int)DataUtils.dpToPx(getContext(), 405), MeasureSpec.AT_MOST));
			ViewGroup.LayoutParams scrollParams = scrollContent.getLayoutParams();
			scrollParams.height = scrollContent.getMeasuredHeight();
			scrollContent.setLayoutParams(scrollParams);
		}
	}
	
    /**
     * Builds one title/value/unit row. Values made only of letters get a smaller font (12sp in the
     * dialog or 30px in the share image) than other values (16sp or 36px). Share-image sizes are
     * raw pixels, matching the fixed 720-pixel bitmap width used in shareToPlatform. The unit is
     * hidden when empty, and the divider is hidden when last is true.
     */
    @SuppressLint("InflateParams")
	private void addChrItem(LinearLayout chrLayout, CharSequence contentTitle, CharSequence contentValue, 
    		CharSequence contentUnit, boolean share, boolean last) {
    	View view;
    	if (!share){
             view = getLayoutInflater().inflate(R.layout.chr_share_single_content, null);
    	}
    	else  {
       	     view = getLayoutInflater().inflate(R.layout.chr_share_pic_single_content, null);
       	}
    	
    	TextView textContentTitle = (TextView) view.findViewById(R.id.chr_content_title);
    	textContentTitle.setText(contentTitle);
    	
    	TextView textContentValue = (TextView) view.findViewById(R.id.chr_content_value);
    	if (DataUtils.isAllLetters(contentValue.toString())) {
    		if (!share) {
    			textContentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    		}
    		else {
    			textContentValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
    		}
    	}
    	else {
    		if (!share) {
    			textContentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    		}
    		else {
    			textContentValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
    		}
    	}
    	textContentValue.setText(contentValue);
    	DataUtils.setFontIfNotNumeric(textContentValue);
    	
    	TextView textContentUnit = (TextView) view.findViewById(R.id.chr_content_unit);
    	if (!TextUtils.isEmpty(contentUnit)) {
    		textContentUnit.setVisibility(View.VISIBLE);
    		textContentUnit.setText(contentUnit);
    	}
    	else {
    		textContentUnit.setVisibility(View.GONE);
    	}
    	
    	View divider = view.findViewById(R.id.chr_divider);
    	if (!last) {
    		divider.setVisibility(View.VISIBLE);
    	}
    	else {
    		divider.setVisibility(View.GONE);
    	}
    	
    	chrLayout.addView(view);
    }
	
	/**
	 * Fills the manual scan dialog with one row per item and copies each item into shareData;
	 * fillScanDisplay later replays that list into the share image.
	 */
	private void bindManualScanView(ShareContent info) {
		LinearLayout mmDetailsLayout = (LinearLayout) this.findViewById(R.id.share_mm_result_content);
		summaryView.setText(getContext().getString(R.string.share_manualscan_defaultmsg));
		summaryView.setOnClickListener(this);
		
		int length = info.items.length;
		for (int i=0; i < length; i++){
			addJournalItem(mmDetailsLayout, info.items[i].title, info.items[i].value, info.items[i].unit, false);
			shareData.addItem(new ShareItem(info.items[i].title, info.items[i].value, info.items[i].unit));
		}
	}
    
	/**
	 * Picks the info and picture panels by item count: 3 and 1 use the single picture, 2 uses the
	 * two-picture panel. Any other count inflates neither stub, which leaves shareData without
	 * items, summary or pictures.
	 */
	private void bindInfoPanels(ShareContent content) {
		ViewStub infoPannelStub = (ViewStub) this.findViewById(R.id.share_info_pannel_stub);
		ViewStub funPanStub = (ViewStub) this.findViewById(R.id.share_info_funpic_stub);
		
		if (content.items.length == 3) { // 三合一
			inflateTripleInfoPanel(infoPannelStub, content);
			inflateUniFunPic(funPanStub, content);
		}
		else if (content.items.length == 2) { // 爱心指数
			inflateDoubleInfoPanel(infoPannelStub, content);
			inflateBodyStateFunPic(funPanStub, content);
		}
		else if (content.items.length == 1) {
			inflateUniInfoPanel(infoPannelStub, content);
			inflateUniFunPic(funPanStub, content);
		}
	}

	/**
	 * 爱心指数
	 */
	private void inflateBodyStateFunPic(ViewStub stub, ShareContent content) {
		// Only type 6 sets images, a text color and a summary here; for other types both images
		// get resource 0 and the summary keeps its text. Fatigue level 0 to 3 picks the left
		// picture and text, then mood type 0 to 4 picks the right picture and overwrites that
		// text, so when both match, the mood text is shown.
		stub.setLayoutResource(R.layout.double_fun_pic);
		stub.inflate();
		
		ImageView leftPic = (ImageView)this.findViewById(R.id.share_double_leftpic);
		ImageView rightPic = (ImageView)this.findViewById(R.id.share_double_rightpic);
		
		int fatigueLevel = content.fatigueLevel;
		int moodType = content.moodType;
		
		int leftImgRes = 0;
		int rightImgRes = 0;
		int colorRes = 0;
		String fatigue = null;
		
		if (info.type == 6) {
			colorRes = R.color.share_body_state_font_color;
			
			if (fatigueLevel == 0) {
				leftImgRes = R.drawable.share_fatique_fresh;
				fatigue = activity.getString(R.string.share_fatique_fresh);
					
			} else if (fatigueLevel == 1) {
				leftImgRes = R.drawable.share_fatique_slight;
				fatigue = activity.getString(R.string.share_fatique_slight);
					
			} else if (fatigueLevel == 2) {
				leftImgRes = R.drawable.share_fatique_moderate;
				fatigue = activity.getString(R.string.share_fatique_moderate);
					
			} else if (fatigueLevel == 3) {
				leftImgRes = R.drawable.share_fatique_sever;
				fatigue = activity.getString(R.string.share_fatique_sever);
					
			}
			
			if (moodType == 3) {
				fatigue = activity.getString(R.string.share_mood_agitated);
				rightImgRes = R.drawable.share_mood_agitated;
					
			} else if (moodType == 1) {
				fatigue = activity.getString(R.string.share_mood_anx);
				rightImgRes = R.drawable.share_mood_anx;
					
			} else if (moodType == 4) {
				fatigue = activity.getString(R.string.share_mood_calm);
				rightImgRes = R.drawable.share_mood_calm;
					
			} else if (moodType == 2) {
				fatigue = activity.getString(R.string.share_mood_depress);
				rightImgRes = R.drawable.share_mood_depress;
					
			} else if (moodType == 0) {
				fatigue = activity.getString(R.string.share_mood_pess);
				rightImgRes = R.drawable.share_mood_pess;
			}
		}
		
		leftPic.setImageResource(leftImgRes);
		rightPic.setImageResource(rightImgRes);
		
		if (colorRes != 0) {
			shareData.color = resources.getColor(colorRes);
			setTextColorRecursive((ViewGroup)findViewById(android.R.id.content), shareData.color);
		}
		
		// If neither level nor mood matched, fatigue stays null and the current summary text is
		// kept.
		if (!TextUtils.isEmpty(fatigue)) {
			summaryView.setText(fatigue);
		}
		
		// Captured after the summary and pictures are final, so the share image gets the same text
		// and drawables.
		shareData.summary = summaryView.getText();
		shareData.leftPic = leftPic.getDrawable();
		shareData.rightPic = rightPic.getDrawable();
	}

	private void inflateUniFunPic(ViewStub stub, ShareContent content) {
		// Maps type and level to one picture, a summary and a theme color. For types 1 to 5, level
		// 1 picks the low variant, 0 the normal one and any other value the high one; type 0 uses
		// one summary string for all levels. Types 0, 2, 3 and 4 keep the default blue.
		stub.setLayoutResource(R.layout.uni_fun_pic);
		stub.inflate();
		
		ImageView pic = (ImageView) this.findViewById(R.id.share_pic);
		View divider = this.findViewById(R.id.share_uni_divider);
		summaryView.setOnClickListener(this);
		
		int picRes = 0;
		int colorRes = R.color.font_common_blue;
		String fatigue = null;
		
		int fatigueLevel = content.fatigueLevel;
		int moodType = content.moodType;
		
		if (content.type == 1) {
			colorRes = R.color.markLineTextBg_sport;
			if (fatigueLevel == 1) {
				fatigue= activity.getString(R.string.share_sport_low);
				picRes = R.drawable.share_sport_low;
			}
			else if (fatigueLevel == 0) {
				fatigue = activity.getString(R.string.share_sport_normal);				
				picRes = R.drawable.share_sport_normal;
			}
			else {
				fatigue = activity.getString(R.string.share_sport_high);
				picRes = R.drawable.share_sport_high;
			}
		}
		else if (content.type == 0) {
			if (fatigueLevel == 1) {
				picRes = R.drawable.share_cardio_low;
			}
			else if (fatigueLevel == 0){
				picRes = R.drawable.share_cardio_normal;
			}
			else {
				picRes = R.drawable.share_cardio_high;
			}
			fatigue = activity.getString(R.string.share_cardio);
		}
		
		else if (content.type == 2) {
			if (fatigueLevel == 1) {
				fatigue= activity.getString(R.string.share_bp_low);
				picRes = R.drawable.share_bp_low;
			}
			else if (fatigueLevel == 0) {
				fatigue = activity.getString(R.string.share_bp_normal);				
				picRes = R.drawable.share_bp_normal;
			}
			else {
				fatigue = activity.getString(R.string.share_bp_high);
				picRes = R.drawable.share_bp_high;
			}
		}
		
		else if (content.type == 3) {
			if (fatigueLevel == 1) {
				fatigue= activity.getString(R.string.share_heart_low);
				picRes = R.drawable.share_heart_low;
			}
			else if (fatigueLevel == 0) {
				fatigue = activity.getString(R.string.share_heart_normal);				
				picRes = R.drawable.share_heart_normal;
			}
			else {
				fatigue = activity.getString(R.string.share_heart_high);
				picRes = R.drawable.share_heart_high;
			}
		}

		else if (content.type == 4) {
			if (fatigueLevel == 1) {
				fatigue= activity.getString(R.string.share_breath_low);
				picRes = R.drawable.share_breath_low;
			}
			else if (fatigueLevel == 0) {
				fatigue = activity.getString(R.string.share_breath_normal);				
				picRes = R.drawable.share_breath_normal;
			}
			else {
				fatigue = activity.getString(R.string.share_breath_high);
				picRes = R.drawable.share_breath_high;
			}
		}
			
		else if (content.type == 5) {
			colorRes = R.color.font_common_purple;
			if (fatigueLevel == 1) {
				fatigue= activity.getString(R.string.share_sleep_low);
				picRes = R.drawable.share_sleep_low;
			}
			else if (fatigueLevel == 0) {
				fatigue = activity.getString(R.string.share_sleep_normal);				
				picRes = R.drawable.share_sleep_normal;
			}
			else {
				fatigue = activity.getString(R.string.share_sleep_high);
				picRes = R.drawable.share_sleep_high;
			}
		}

		else if (info.type == 6) {
			colorRes = R.color.share_body_state_font_color;
			
			if (fatigueLevel == 0) {
				picRes = R.drawable.share_fatique_fresh;
				fatigue = activity.getString(R.string.share_fatique_fresh);
					
			} else if (fatigueLevel == 1) {
				picRes = R.drawable.share_fatique_slight;
				fatigue = activity.getString(R.string.share_fatique_slight);
					
			} else if (fatigueLevel == 2) {
				picRes = R.drawable.share_fatique_moderate;
				fatigue = activity.getString(R.string.share_fatique_moderate);
					
			} else if (fatigueLevel == 3) {
				picRes = R.drawable.share_fatique_sever;
				fatigue = activity.getString(R.string.share_fatique_sever);
					
			}
			
			if (moodType == 3) {
				fatigue = activity.getString(R.string.share_mood_agitated);
				picRes = R.drawable.share_mood_agitated;
					
			} else if (moodType == 1) {
				fatigue = activity.getString(R.string.share_mood_anx);
				picRes = R.drawable.share_mood_anx;
					
			} else if (moodType == 4) {
				fatigue = activity.getString(R.string.share_mood_calm);
				picRes = R.drawable.share_mood_calm;
					
			} else if (moodType == 2) {
				fatigue = activity.getString(R.string.share_mood_depress);
				picRes = R.drawable.share_mood_depress;
					
			} else if (moodType == 0) {
				fatigue = activity.getString(R.string.share_mood_pess);
				picRes = R.drawable.share_mood_pess;
			}
		}
		else {
			// Unknown types set no picture, recolor nothing and keep the existing summary.
			colorRes = 0;
			fatigue = null;
			picRes = 0;
		}
		
		if (picRes != 0) {
			pic.setImageResource(picRes);
		}
		
		// Recolors every TextView in the dialog, including date and summary, plus the divider; the
		// color is kept in shareData for the share image.
		if (colorRes != 0) {
			shareData.color = resources.getColor(colorRes);
			setTextColorRecursive((ViewGroup)findViewById(android.R.id.content), shareData.color);
			if (divider != null) {
				divider.setBackgroundColor(shareData.color);
			}
		}
		
		if (!TextUtils.isEmpty(fatigue)) {
			summaryView.setText(fatigue);
		}
		shareData.summary = summaryView.getText();
		shareData.leftPic = pic.getDrawable();
	}

	/**
	 * Shows items[0] and records the text read back from the views, so the share image copies what
	 * the dialog displays.
	 */
	private void inflateUniInfoPanel(ViewStub stub, ShareContent content) {
		stub.setLayoutResource(R.layout.uni_info_pannel);
		stub.inflate();
		
		TextView name = (TextView) this.findViewById(R.id.share_uni_name);
		TextView value = (TextView) this.findViewById(R.id.share_uni_value);
		TextView unit = (TextView) this.findViewById(R.id.share_uni_unit);
		
		DataUtils.setFontIfNotNumeric(value);
		
		ShareHelper.ShareItem[] items = content.items;
		name.setText(items[0].title);
		value.setText(items[0].value);
		unit.setText(items[0].unit);
		
		shareData.addItem(new ShareItem(name.getText(), value.getText(), unit.getText()));
	}

	/**
	 * Shows only the values of the two items; titles and units are stored as null, and
	 * inflateDoubleInfoDisplay reads only values.
	 */
	private void inflateDoubleInfoPanel(ViewStub stub, ShareContent content) {
		stub.setLayoutResource(R.layout.double_info_pannel);
		stub.inflate();
		
		TextView left = (TextView) this.findViewById(R.id.share_double_left_value);
		TextView right = (TextView) this.findViewById(R.id.share_double_right_value);
		
		ShareHelper.ShareItem[] items = content.items;
		left.setText(items[0].value);
		right.setText(items[1].value);
		
		shareData.addItem(new ShareItem(null, left.getText(), null));
		shareData.addItem(new ShareItem(null, right.getText(), null));
	}

	/**
	 * Fills three title/value/unit columns from items 0 to 2 and records them in the same order,
	 * which inflateTripleInfoDisplay reads by position.
	 */
	private void inflateTripleInfoPanel(ViewStub stub, ShareContent content) {
		stub.setLayoutResource(R.layout.triple_info_pannel);
		stub.inflate();
		
		TextView left_name = (TextView) this.findViewById(R.id.share_type1_name);		
		TextView left_value = (TextView) this.findViewById(R.id.share_type1_value);
		TextView left_unit = (TextView) this.findViewById(R.id.share_type1_unit);
		
		TextView mid_name = (TextView) this.findViewById(R.id.share_type2_name);
		TextView mid_value = (TextView) this.findViewById(R.id.share_type2_value);
		TextView mid_unit = (TextView) this.findViewById(R.id.share_type2_unit);
		
		TextView right_name = (TextView) this.findViewById(R.id.share_type3_name);
		TextView right_value = (TextView) this.findViewById(R.id.share_type3_value);
		TextView right_unit = (TextView) this.findViewById(R.id.share_type3_unit);
		
		DataUtils.setFontIfNotNumeric(left_value, mid_value, right_value);
		
		ShareHelper.ShareItem[] items = content.items;
		left_name.setText(items[0].title);
		left_value.setText(items[0].value);
		left_unit.setText(items[0].unit);
		
		mid_name.setText(items[1].title);
		mid_value.setText(items[1].value);
		mid_unit.setText(items[1].unit);
		
		right_name.setText(items[2].title);
		right_value.setText(items[2].value);
		right_unit.setText(items[2].unit);
		
		shareData.addItem(new ShareItem(left_name.getText(), left_value.getText(), left_unit.getText()));
		shareData.addItem(new ShareItem(mid_name.getText(), mid_value.getText(), mid_unit.getText()));
		shareData.addItem(new ShareItem(right_name.getText(), right_value.getText(), right_unit.getText()));
	}
    
    /**
     * Adds one row to the given layout: share=false uses the dialog row layout, true the
     * share-image one. The unit view is written only for a non-empty unit, so otherwise it keeps
     * whatever its layout defines.
     */
    private void addJournalItem(LinearLayout journalLayout, CharSequence contentTitle, CharSequence contentValue, 
    		CharSequence contentUnit, boolean share) {
    	View view;
    	if (!share) {
            view = getLayoutInflater().inflate(R.layout.journal_single_content, null);
    	}
    	else {
       	     view = getLayoutInflater().inflate(R.layout.journal_single_display_content, null);
       	}
    	TextView textContentTitle = (TextView) view.findViewById(R.id.journal_content_title);
    	textContentTitle.setText(contentTitle);
    	
    	TextView textContentValue = (TextView) view.findViewById(R.id.journal_content_value);
    	textContentValue.setText(contentValue);
    	
    	if (!TextUtils.isEmpty(contentUnit)) {
    		TextView unitTv = (TextView) view.findViewById(R.id.journal_content_unit);
    		unitTv.setText(contentUnit);
    	}
    	
    	view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	journalLayout . addView(view);
    }
    
    /**
     * 设置所有TextView颜色
     */
    private void setTextColorRecursive(ViewGroup root, int color) {
		// Depth-first walk over the children of root. TextViews, including subclasses such as
		// buttons, are recolored and not descended into; other ViewGroups are walked. A null root
		// does nothing.
		if (root != null) {
			int childCount = root.getChildCount();
			for (int i=0; i<childCount; i++) {
				View childView = root.getChildAt(i);
				if (childView instanceof TextView) {
					((TextView) childView).setTextColor(color);
				}
				else if (childView instanceof ViewGroup) {
					setTextColorRecursive((ViewGroup)childView, color);
				}
			}
		}
    }

	@Override
	public void onClick(View view) {
		// Cancel closes the dialog. The summary opens ShareInputActivity with the current text
		// under share_dialog_summary. Any other id builds a fresh share view before the platform
		// id is matched.
		int btnVid = view.getId();

		if (btnVid == R.id.share_cancel) {
			dismiss();
			
		}
		else if (btnVid == R.id.share_summary) {
			// 跳转到编辑
			Intent intent = new Intent();
			intent.putExtra("share_dialog_summary", summaryView.getText());
			intent.setClass(activity, ShareInputActivity.class);
			activity.startActivity(intent);
		}
		else {
			View shareBitmap = createSharePicView(activity, shareData);
			
			if (btnVid == R.id.share_wx) {
				shareToPlatform(Wechat.NAME, shareBitmap);
			}
			else if (btnVid == R.id.share_wxmoment) {
				shareToPlatform(WechatMoments.NAME, shareBitmap);
			}
			else if (btnVid == R.id.share_qq) {
				shareToPlatform(QQ.NAME, shareBitmap);
			}
			else if (btnVid == R.id.share_weibo) {
				shareToPlatform(SinaWeibo.NAME, shareBitmap);
			}
			else if (btnVid == R.id.share_wxfavorite) {
				shareToPlatform(WechatFavorite.NAME, shareBitmap);
			}
		}
	}

	/**
	 * Builds a new, unattached share view on each call. Types 7 and 9 get their own layouts. Type
	 * 6 uses the body-state layout only when shareData has no items, as bindBodyStateView leaves
	 * it. All other cases use the generic layout filled from shareData.
	 */
	private View createSharePicView(Context context, ShareData data) {
		View shareBitmap;
		
		if (data.type == 7) {
			shareBitmap = LayoutInflater.from(activity).inflate(R.layout.share_manualscan_pic, null, false);
			fillScanDisplay(shareBitmap, data);
		}
		else if (data.type == 9) {
			shareBitmap = LayoutInflater.from(activity).inflate(R.layout.share_chr_dialog_pic, null, false);
			fillChrDisplay(shareBitmap, info);
		}
		else if (data.type == 6 && data.items.isEmpty()) {
			shareBitmap = LayoutInflater.from(activity).inflate(R.layout.share_bs_dialog_pic, null, false);
			fillBodyStateDisplay(shareBitmap, info);
		}
		else {
			shareBitmap = LayoutInflater.from(context).inflate(R.layout.share_dialog_pic, null, false);
			fillShareDisplay(shareBitmap, data);
		}
		
		return shareBitmap;
	}

	/**
	 * Repeats bindBodyStateView on the share layout with share-image rows; the summary is read
	 * from the dialog view, so user edits are included. Without mood data it hides the diagram and
	 * gives the fatigue rows a 200-pixel minimum height.
	 */
	private void fillBodyStateDisplay(View shareBitmap, ShareContent info) {
		TextView shareTime = (TextView) shareBitmap.findViewById(R.id.share_display_time);
		shareTime.setTextColor(resources.getColor(R.color.share_bodystate_purple));
		shareTime.setText(info.date);
		
		LinearLayout fatigueLayout = (LinearLayout) shareBitmap.findViewById(R.id.share_pic_content);
		TextView summary = (TextView) shareBitmap.findViewById(R.id.share_display_summary);
		summary.setText(summaryView.getText());
		
		TextView moodTitle = (TextView) shareBitmap.findViewById(R.id.share_display_mood_title);
		TextView fatigueTitle = (TextView) shareBitmap.findViewById(R.id.share_display_fatigue_title);
		MoodDiagramView moodDiagram = (MoodDiagramView) shareBitmap.findViewById(R.id.share_display_body_view);
		moodDiagram.setForDisplay(true);
		
		boolean hasLabel = false;
		int levels[] = info.bodyState.getFatiguePercents();
		for (int i=1; i<levels.length; i++) {
			if (levels[i] != 0) {
				if (!hasLabel) {
					hasLabel = true;
				}
				
				addFatigueItem(fatigueLayout, i, levels[i], true);
			}
		}
		
		if (hasLabel) {
			fatigueTitle.setVisibility(View.VISIBLE);
			fatigueLayout.setVisibility(View.VISIBLE);
		}
		else {
			fatigueTitle.setVisibility(View.GONE);
			fatigueLayout.setVisibility(View.GONE);
		}
		
		HashMap<Integer, MoodModel> shareMoodList = null;
		if (info.bodyState != null) {
			shareMoodList = info.bodyState.getMoods();
		}
		
		if (shareMoodList != null) {
			moodDiagram.setData(shareMoodList);
			moodTitle.setVisibility(View.VISIBLE);
		}
		else {
			fatigueLayout.setMinimumHeight(200);
			moodDiagram.setVisibility(View.GONE);
			moodTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the chr share image from info rather than shareData, and on every call also appends
	 * each item to shareData.
	 */
	private void fillChrDisplay(View shareBitmap, ShareContent info) {
		TextView shareTime = (TextView) shareBitmap.findViewById(R.id.share_display_time);
		shareTime.setTextColor(resources.getColor(R.color.CP1));
		shareTime.setText(info.date);
		
		LinearLayout chrLayout = (LinearLayout) shareBitmap.findViewById(R.id.share_pic_content);
		TextView summary = (TextView) shareBitmap.findViewById(R.id.share_display_summary);
		summary.setText(summaryView.getText());
		CHRCurveView chrView = (CHRCurveView) shareBitmap.findViewById(R.id.share_pic_chr_view);
		
		if (info.levels != null) {
			chrView.setData(info.chrData.hearts, info.chrData.beginTime, info.chrData.spendTime, info.levels);
		}
		else {
			chrView.setVisibility(View.GONE);
		}
		
		int len = info.items.length;
		for (int i=0; i<len; i++){
			addChrItem(chrLayout, info.items[i].title, info.items[i].value, info.items[i].unit, true, i == len-1);
			shareData.addItem(new ShareItem(info.items[i].title, info.items[i].value, info.items[i].unit));
		}
	}

	/**
	 * Uses the date and items recorded in shareData by bindManualScanView, plus the current dialog
	 * summary text.
	 */
	private void fillScanDisplay(View shareBitmap, ShareData data) {
		TextView shareTime = (TextView) shareBitmap.findViewById(R.id.share_pic_scan_time);
		shareTime.setText(data.date);
		
		LinearLayout contentLayout = (LinearLayout) shareBitmap.findViewById(R.id.share_pic_scan_content);
		for (ShareItem item : data.items) {
			addJournalItem(contentLayout, item.title, item.value, item.unit, true);
		}
		TextView summary = (TextView) shareBitmap.findViewById(R.id.share_display_summary);
		summary.setText(summaryView.getText());
	}

// 小图界面
	private void fillShareDisplay(View shareBitmap, ShareData base) {
		TextView dateTv = (TextView) shareBitmap.findViewById(R.id.share_display_date_info);
		ViewStub infoPannelStub = (ViewStub) shareBitmap.findViewById(R.id.share_display_info_pannel_stub);
		ViewStub funPanStub = (ViewStub) shareBitmap.findViewById(R.id.share_display_funpic_stub);
		TextView summaryTv = (TextView) shareBitmap.findViewById(R.id.share_display_summary);
		TextView companyNameTv = (TextView) shareBitmap.findViewById(R.id.share_display_company_name);
		
		dateTv.setText(base.date);
		dateTv.setTextColor(base.color);
		
		int size = base.items.size();
		if (size == 3) { // 体压图，胸压图，脉压图
			inflateTripleInfoDisplay(shareBitmap, infoPannelStub, base);
			inflateUniFunPicDisplay(shareBitmap, funPanStub, base);
		}
		else if (size == 2) { // 爱心指数
			inflateDoubleInfoDisplay(shareBitmap, infoPannelStub, base);
			inflateDoubleFunPicDisplay(shareBitmap, funPanStub, base);
		}
		else if (size == 1) { // 文字
			inflateUniInfoDisplay(shareBitmap, infoPannelStub, base);
			inflateUniFunPicDisplay(shareBitmap, funPanStub, base);
		}
		
		summaryTv.setTextColor(base.color);
		summaryTv.setText(base.summary);
		
		companyNameTv.setText(R.string.share_company_name);
	}
	
	/**
	 * Shows the two drawables captured in inflateBodyStateFunPic.
	 */
	private void inflateDoubleFunPicDisplay(View shareBitmap, ViewStub funPanStub, ShareData base) {
		funPanStub.setLayoutResource(R.layout.share_display_double_funpic);
		funPanStub.inflate();
		
		ImageView leftPic = (ImageView) shareBitmap.findViewById(R.id.share_display_leftpic);
		ImageView rightPic = (ImageView) shareBitmap.findViewById(R.id.share_display_rightpic);
		
		leftPic.setImageDrawable(base.leftPic);
		rightPic.setImageDrawable(base.rightPic);
	}
	
	/**
	 * Shows leftPic, which the single-picture setup stores in inflateUniFunPic.
	 */
	private void inflateUniFunPicDisplay(View shareBitmap, ViewStub funPanStub, ShareData base) {
		funPanStub.setLayoutResource(R.layout.share_display_uni_funpic);
		funPanStub.inflate();
		
		ImageView pic = (ImageView) shareBitmap.findViewById(R.id.share_display_pic);
		pic.setImageDrawable(base.leftPic);
	}
	
	/**
	 * Reads the first recorded item and colors its texts and divider with the stored theme color.
	 */
	private void inflateUniInfoDisplay(View shareBitmap, ViewStub infoPannelStub, ShareData base) {
		infoPannelStub.setLayoutResource(R.layout.uni_info_pannel_display);
		infoPannelStub.inflate();
		
		TextView name = (TextView) shareBitmap.findViewById(R.id.share_display_uni_name);
		TextView value = (TextView) shareBitmap.findViewById(R.id.share_display_uni_value);
		TextView unit = (TextView) shareBitmap.findViewById(R.id.share_display_uni_unit);
		View divider = shareBitmap.findViewById(R.id.share_display_uni_divider);
		
		List<ShareItem> items = base.items;
		name.setText(items.get(0).title);
		value.setText(items.get(0).value);
		unit.setText(items.get(0).unit);
		
		DataUtils.setTextColorAll(base.color, name, value, unit);
		divider.setBackgroundColor(base.color);
	}
	
	/**
	 * Reads only the values of items 0 and 1; their titles were stored as null.
	 */
	private void inflateDoubleInfoDisplay(View shareBitmap, ViewStub infoPannelStub, ShareData base) {
		infoPannelStub.setLayoutResource(R.layout.double_info_pannel_display);
		infoPannelStub.inflate();
		
		TextView left = (TextView) shareBitmap.findViewById(R.id.share_display_left_value);
		TextView right = (TextView) shareBitmap.findViewById(R.id.share_display_right_value);
		
		ArrayList<ShareItem> items = base.items;
		left.setText(items.get(0).value);
		right.setText(items.get(1).value);
		
		DataUtils.setTextColorAll(base.color, left, right);
	}
	
	/**
	 * Reads items 0 to 2 by position, in the order inflateTripleInfoPanel added them.
	 */
	private void inflateTripleInfoDisplay(View shareBitmap, ViewStub infoPannelStub, ShareData base) {
		infoPannelStub.setLayoutResource(R.layout.triple_info_pannel_display);
		infoPannelStub.inflate();
		
		TextView left_name = (TextView) shareBitmap.findViewById(R.id.share_display_type1_name);
		TextView left_value = (TextView) shareBitmap.findViewById(R.id.share_display_type1_value);
		TextView left_unit = (TextView) shareBitmap.findViewById(R.id.share_display_type1_unit);
		
		TextView mid_name = (TextView) shareBitmap.findViewById(R.id.share_display_type2_name);
		TextView mid_value = (TextView) shareBitmap.findViewById(R.id.share_display_type2_value);
		TextView mid_unit = (TextView) shareBitmap.findViewById(R.id.share_display_type2_unit);
		
		TextView right_name = (TextView) shareBitmap.findViewById(R.id.share_display_type3_name);
		TextView right_value = (TextView) shareBitmap.findViewById(R.id.share_display_type3_value);
		TextView right_unit = (TextView) shareBitmap.findViewById(R.id.share_display_type3_unit);
		
		ArrayList<ShareItem> items = base.items;
		left_name.setText(items.get(0).title);
		left_value.setText(items.get(0).value);
		left_unit.setText(items.get(0).unit);
		
		mid_name.setText(items.get(1).title);
		mid_value.setText(items.get(1).value);
		mid_unit.setText(items.get(1).unit);
		
		right_name.setText(items.get(2).title);
		right_value.setText(items.get(2).value);
		right_unit.setText(items.get(2).unit);
		
		DataUtils.setFontIfNotNumeric(left_value, mid_value, right_value);
		DataUtils.setTextColorAll(base.color, left_name, left_value, left_unit,
				mid_name, mid_value, mid_unit, right_name, right_value, right_unit);
	}
	
	/**
	 * Plain holder filled during setup; items keeps insertion order, and the display methods read
	 * it by position.
	 */
	static class ShareData {
		public CharSequence date;
		public CharSequence summary;
		public ArrayList<ShareItem> items;
		public Drawable leftPic, rightPic;
		public int color;
		public int type;
		
		public ShareData() {
			items = new ArrayList<>();
		}
		
		public void addItem(ShareItem item) {
			items.add(item);
		}
	}
	
	/**
	 * One row of shared data; title and unit may be null for the two-value panel.
	 */
	static class ShareItem {
		public CharSequence title;
		public CharSequence value;
		public CharSequence unit;
		
		public ShareItem(CharSequence title, CharSequence value, CharSequence unit) {
			this.title = title;
			this.value = value;
			this.unit = unit;
		}
	}

    /**
     * Renders the share view to a JPEG, starts a silent OnekeyShare to the named platform with the
     * summary as title and text, then closes the dialog.
     */
    public void shareToPlatform(String platform, View dialogBitmap) {
    	ReportHelper.reportSharePlatform(platform);
    	ToastUtils.showToast(activity, activity.getString(R.string.share_in_progress));
    	
    	// The timestamped share_pic_ name matches the pattern cleanSharedPics deletes when a later
    	// dialog opens.
    	File imgFile = new File(AppConstants.IMAGE_DIR, "share_pic_" + System.currentTimeMillis() + ".jpg");
        int width = 720;
		int height = 1280;
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		try {
			// First pass: exactly 720 wide with unconstrained height, to learn the natural height.
			dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
			int measuredHeight = dialogBitmap.getMeasuredHeight();
			if (debugLog) Log.i("ShareDialog", "before adjusting: " + dialogBitmap.getMeasuredHeight());
			
			TextView summaryText = (TextView) dialogBitmap.findViewById(R.id.share_display_summary);
			// Estimates the summary height by hand: text width in pixels is split into 640-pixel
			// lines, rounded up, then taken at 52 pixels per line minus 16. A text 1000 pixels
			// wide gives 2 lines and 2 × 52 − 16 = 88 pixels.
			int trueHeight = (int) summaryText.getPaint().measureText(summaryText.getText().toString());
			trueHeight = (trueHeight / 640) + (trueHeight % 640 == 0 ? 0 : 1);
			trueHeight = trueHeight * 52 - 16;
			
			if (debugLog) Log.d("ShareDialog", "summary real height: " + trueHeight);
			if (debugLog) Log.d("ShareDialog", "summary measure height: " + summaryText.getMeasuredHeight());
			ViewGroup.LayoutParams layoutParams = summaryText.getLayoutParams();
			layoutParams.width = 640;
			layoutParams.height = trueHeight;
			if (layoutParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
			}
			summaryText.setLayoutParams(layoutParams);
			summaryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			
			// Only ever grows the summary: if its measured height is below the estimate, the total
			// is adjusted by the difference and the view is measured again.
			if (summaryText.getMeasuredHeight() < trueHeight) {
				measuredHeight = measuredHeight - summaryText.getMeasuredHeight() + trueHeight;
				dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED));
			}
			
			if (debugLog) Log.i("ShareDialog", "after adjusting: " + measuredHeight);
			
			if (dialogBitmap.getMeasuredHeight() < height) {
				dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			
			// height becomes the larger of 1280 and the measured height, so the image is at least
			// 1280 pixels tall.
			int havedHeight = dialogBitmap.getMeasuredHeight();
			if (height < havedHeight) {
				height = havedHeight;
			}
			
			// When the content is shorter than the target, the gap is given to content views so
			// the drawn view fills the bitmap.
			if (height > dialogBitmap.getMeasuredHeight()) {
				if (debugLog) Log.d("ShareDialog", "height > measuredHeight");
				int delta = height - dialogBitmap.getMeasuredHeight();
				View lastFocus;
				
				// Type 7 splits the gap between the scan rows and the summary, with the rows
				// taking the rounded-down half. For a 101-pixel gap, the rows get 50 and the
				// summary 51.
				if (info.type == 7) {
					lastFocus = dialogBitmap.findViewById(R.id.share_pic_scan_content);
					lastFocus.measure(MeasureSpec.makeMeasureSpec(lastFocus.getMeasuredWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					layoutParams = lastFocus.getLayoutParams();
					layoutParams.height = lastFocus.getMeasuredHeight() + delta / 2;
					lastFocus.setLayoutParams(layoutParams);
					
					lastFocus = dialogBitmap.findViewById(R.id.share_display_summary);
					lastFocus.measure(MeasureSpec.makeMeasureSpec(lastFocus.getMeasuredWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					layoutParams = lastFocus.getLayoutParams();
					havedHeight = lastFocus.getMeasuredHeight();
					layoutParams.height = delta - delta/2 + havedHeight;
					lastFocus.setLayoutParams(layoutParams);
					
					dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else if (info.type == 6 && info.items == null) {
					TextView moodTitle = (TextView)dialogBitmap.findViewById(R.id.share_display_mood_title);
					TextView fatigueTitle = (TextView)dialogBitmap.findViewById(R.id.share_display_fatigue_title);
					
					boolean hasMoodTitle = moodTitle.getVisibility() == View.VISIBLE;
					boolean hasFatigueTitle = fatigueTitle.getVisibility() == View.VISIBLE;
					
					if (!hasFatigueTitle || hasMoodTitle) {
						dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					}
					else {
						LinearLayout fatigueLayout = (LinearLayout) dialogBitmap.findViewById(R.id.share_pic_content);
						fatigueLayout.setMinimumHeight(200);
						
						LinearLayout.LayoutParams titleMml = (LinearLayout.LayoutParams) fatigueTitle.getLayoutParams();
						titleMml.setMargins(titleMml.leftMargin, 130, titleMml.rightMargin, titleMml.bottomMargin);
						fatigueTitle.setLayoutParams(titleMml);
						dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)); // 重新测量
					}
				}
				else {
					// All other layouts give the whole gap to the summary before measuring at the
					// full height.
					lastFocus = dialogBitmap.findViewById(R.id.share_display_summary);
					lastFocus.measure(MeasureSpec.makeMeasureSpec(lastFocus.getMeasuredWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					layoutParams = lastFocus.getLayoutParams();
					havedHeight = lastFocus.getMeasuredHeight();
					layoutParams.height = delta + havedHeight;
					lastFocus.setLayoutParams(layoutParams);
					
					dialogBitmap.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
			}

			// The bitmap width is always 720; layout must follow the last measure so draw uses the
			// final sizes.
			int imgHeight = dialogBitmap.getMeasuredHeight();
			Bitmap bitmap = Bitmap.createBitmap(width, imgHeight, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			dialogBitmap.layout(0, 0, dialogBitmap.getMeasuredWidth(), dialogBitmap.getMeasuredHeight());
			dialogBitmap.draw(canvas);
			
			ImageUtils.saveBitmap(imgFile.getParent(), imgFile.getName(), bitmap);
			// Recycled right after saving, since only the file path is passed on.
			bitmap.recycle();
			
		} catch (Exception e) {
			// Any exception during rendering or saving is caught here, and the share below still
			// runs with the same file path.
			if (debugLog) e.printStackTrace();
		}

		// Silent mode with a fixed platform shares directly to that platform without the picker;
		// SSO is turned off for authorization.
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(true);
		// 指定分享平台，和slient一起使用可以直接分享指定平台
		oks.setPlatform(platform);
		oks.disableSSOWhenAuthorize(); 

		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(summaryView.getText().toString());
		// text是分享文本，所有平台都需要这个字段
		oks.setText(summaryView.getText().toString());
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath(imgFile.getPath());
		oks.setVenueName("ShareSDK");
		// 启动分享GUI
		oks.show(activity);
		
		// Closing here also unregisters the summary listener.
		dismiss();
    }
    
    /**
     * Bus subscriber bound to this dialog; its private constructor means only registerEvents
     * creates it.
     */
    public class SummaryListener {
    	private SummaryListener() {}

    	@Subscribe
    	public void onEvent(SummaryEvent event) {
    		// Updates both the stored summary and the view; the generic share image reads the
    		// stored copy, while the body-state, chr and scan images read the view.
    		if (summaryView != null) {
        		shareData.summary = event.text;
    			summaryView.setText(event.text);
    		}
    	}
    }
    
    /**
     * Bus event carrying replacement summary text; instances are made only through create.
     */
    public static class SummaryEvent {
    	public String text;
    	private SummaryEvent(String text) {
    		this.text = text;
    	}
    	
    	public static SummaryEvent create(String text) {
    		return new SummaryEvent(text);
    	}
    }

}
