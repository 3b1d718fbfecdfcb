/*
 * Opens the share and journal dialogs and builds the image used for one-key sharing.
 * shareWithImage deletes old .jpg files, saves the callback's bitmap under a timestamp name and
 * passes that path to OnekeyShare. captureScreen snapshots the window below the status bar. For
 * each visible ScrollView in the content's first child, it redraws the full scroll content,
 * including the part off screen, and appends a QR/logo footer. ShareItem and ShareContent are
 * plain data holders.
 */
package ralviza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.evdenor.light.R;

import java.io.File;
import java.util.Arrays;

/**
 * 分享界面操作类
 */

public class ShareHelper {

    /**
     * 显示分享对话框
     */
    public static void showShareDialog(Activity activity, ShareContent shareContent) {
        new ShareDialog2(activity, shareContent).show();
    }

    /**
     * 显示日记编辑对话框
     */
    public static void showJournalDialog(Activity activity, HomeSubDataModel model, BaseFragment.FragmentHost host) {
        new JournalDialog(activity, model, host).show();
    }


    /**
     * Initialises ShareSDK on every call before building the share.
     */
    public static void shareWithImage(Activity activity, ShareCallback callback) {
        ShareSDK.initSDK(activity);

        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(activity.getString(R.string.ssdk_oks_share));
        oks.setTitleUrl(activity.getString(R.string.homepage_url));
        oks.setText("#" + activity.getString(R.string.app_name) + "#");

        // 清除以前的分享图片文件
        final File f = new File(AppConstants.IMAGE_DIR);
        if (f.exists() && f.isDirectory()) {
            final File[] files = new File(AppConstants.IMAGE_DIR).listFiles();
            if (files != null) {
                // Only top-level .jpg files in the image directory are removed, so the directory
                // holds just the image about to be written.
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".jpg")) {
                        file.delete();
                    }
                }
            }
        }

        final File photo = new File(f, System.currentTimeMillis()  + ".jpg");

        // If the callback or the save throws, the error is printed and the path of the unwritten
        // file is still passed on.
        try {
            Bitmap img =  callback.getShareBitmap();
            ImageUtils.saveBitmap(photo.getParent(), photo.getName(), img);
            // The bitmap is recycled once written, so the callback must hand over one it will not
            // use again.
            img.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        oks.setImagePath(photo.getPath());

        oks.show(activity);
    }


    /**
     * Measures the footer at the exact width with unbounded height and lays it out at the origin.
     * This lets it be drawn onto a canvas without being attached to a window. When dismiss is
     * false, the logo margin is hidden.
     */
    private static View createQrCodeView(Activity activity, int width, boolean dismiss) {
        View qrView = activity.getLayoutInflater().inflate(R.layout.share_bottom_qrcode_logo, null);
        if (!dismiss) {
            qrView.findViewById(R.id.logo_margin).setVisibility(View.GONE);
        }
        qrView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        qrView.layout(0, 0, qrView.getMeasuredWidth(), qrView.getMeasuredHeight());
        return qrView;
    }

    public static Bitmap captureScreen(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        rootView.buildDrawingCache();
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        rootView.setDrawingCacheEnabled(true);
        int rootWidth = rootView.getDrawingCache().getWidth();
        int rootHeight = rootView.getDrawingCache().getHeight();
        // Crops the status bar rows. For example, a 1920-high cache with frame.top 72 gives a
        // 1848-high bitmap.
        Bitmap orgFrame = Bitmap.createBitmap(rootView.getDrawingCache(), 0, statusBarHeight, rootWidth, rootHeight - statusBarHeight);
        rootView.destroyDrawingCache();


        View content = activity.findViewById(android.R.id.content);

        if (content != null && content instanceof ViewGroup) {
            content = ((ViewGroup)content).getChildAt(0);
        }

        // The content background is used later to repaint behind the redrawn scroll content.
        Drawable contentBg = content.getBackground();

        // Anything other than a visible ViewGroup returns the plain screenshot.
        if (content == null || content.getVisibility() != View.VISIBLE || !(content instanceof ViewGroup)) return orgFrame;
        final ViewGroup group = (ViewGroup) content;
        final int childrenCount = group.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = group.getChildAt(i);
            // 只对ScrollView做处理
            if (child.getVisibility() != View.VISIBLE || !(child instanceof ScrollView)) continue;
            ViewGroup scrollViewGroup = (ViewGroup) child;

            View innerView = scrollViewGroup.getChildAt(0);
            final Rect globalRect = new Rect();
            innerView.getGlobalVisibleRect(globalRect);

            final View qrView = createQrCodeView(activity, rootWidth, false);

            Bitmap newfram;
            // Case where the content fits on screen. The new height is the content height plus a
            // 50 dp gap plus the footer, e.g. 1000 + 150 + 300 = 1450 px. The footer is drawn
            // below the content after the gap.
            if (innerView.getHeight() <= globalRect.height()) {
                final float gap = DataUtils.dpToPx(activity, 50);
                newfram = Bitmap.createBitmap(orgFrame.getWidth(), (int) (innerView.getHeight() + qrView.getMeasuredHeight() + gap), Bitmap.Config.ARGB_8888);
                Canvas offsetCanvas = new Canvas(newfram);
                offsetCanvas.drawBitmap(orgFrame, 0F, 0F, new Paint(Paint.ANTI_ALIAS_FLAG));
                offsetCanvas.save();
                offsetCanvas.translate(0, innerView.getHeight() + gap);
                qrView.draw(offsetCanvas);
                offsetCanvas.restore();
                orgFrame.recycle();
            } else {
                // Case where the content is longer than what is visible: the frame height plus the
                // hidden part. For example, a frame of 1848, content of 3000 and a visible height
                // of 1200 give 3648, before the footer is added.
                int innerViewHeight = orgFrame.getHeight() + innerView.getHeight() - globalRect.height();
                newfram = Bitmap.createBitmap(orgFrame.getWidth(), innerViewHeight + qrView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas offsetCanvas = new Canvas(newfram);
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                offsetCanvas.drawBitmap(orgFrame, 0F, 0F, paint);
                // Clears the visible scroll area down to the bottom of the new bitmap. The content
                // background is then painted there so the redrawn content has an opaque base.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // 显示区域相对于全屏的偏移量
                globalRect.left = 0;
                globalRect.right = newfram.getWidth();
                // globalRect is in screen coordinates, and subtracting the status bar height moves
                // it into the cropped bitmap.
                globalRect.top = globalRect.top - statusBarHeight;
                globalRect.bottom = newfram.getHeight();
                offsetCanvas.drawRect(globalRect, paint);
                paint.setXfermode(null);

                if (contentBg != null) {
                    contentBg.setBounds(globalRect);
                    contentBg.draw(offsetCanvas);
                }

                offsetCanvas.save();
                // Draws the full content at the top of its visible area, shifts back, then draws
                // the footer at innerViewHeight.
                offsetCanvas.translate(0, globalRect.top);
                innerView.draw(offsetCanvas);
                offsetCanvas.translate(0, -globalRect.top);

                offsetCanvas.translate(0, innerViewHeight);
                qrView.draw(offsetCanvas);
                offsetCanvas.restore();
                orgFrame.recycle();
            }
            // Each later ScrollView draws on top of the result left by the earlier ones.
            orgFrame = newfram;
        }
        return orgFrame;
    }

    /**
     * shareWithImage recycles the returned bitmap after saving it.
     */
    public interface ShareCallback {
        Bitmap getShareBitmap();
    }

    public static class ShareItem {
        public String value;
        public String title;
        public String unit;

        /**
         * The type argument is stored as title.
         */
        public ShareItem(String type, String value, String unit) {
            this.title = type;
            this.unit = unit;
            this.value = value;
        }

        @Override
        public String toString() {
            return "data value: " + value
                    + ", data type: " + title + ", data unit" + unit;
        }
    }

    public static class ShareContent {
        public String date;
        public ShareItem[] items;
        public int type;
        public BodyState bodyState;
        public int fatigueLevel;
        public int moodType;
        public SportRecord chrData;
        public SparseArray levels;

        @Override
        public String toString() {
            return "data time: " + date
                    + "data time unit: " + "level1: " + fatigueLevel + "level2: " + moodType
                    + "data value[]: " + Arrays.toString(items);
        }
    }

}
