/*
 * Lets the user share a daily count, with a date text and a randomly chosen summary, to a social
 * platform through the one-key share library. The constructor binds these values and adds one icon
 * per entry in shareTargets. It also registers an event handler on the bus that can later replace
 * the summary; dismiss unregisters it. Picking an icon renders an off-screen card to a JPEG file,
 * hands it and the summary to a silent share on that platform, and closes the dialog. A separate
 * input action opens another activity with the current summary while the dialog stays open.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.evdenor.light.R;
import com.evdenor.light.activity.ShareInputActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Decides which icons addShareIcons adds and in what order; onClick dispatches on the ids
     * given to them.
     */
    private static final String[] shareTargets = new String[]{Wechat.NAME, WechatMoments.NAME,
            SinaWeibo.NAME, WechatFavorite.NAME};


    /**
     * The summary lives in an observable holder, so the bound layout follows changes made by the
     * event handler.
     */
    private ShareSummaryHolder summaryHolder = new ShareSummaryHolder();
    private ShareEventHandler eventHandler = new ShareEventHandler();
    private DialogHulkShareBinding binding;
    private LinearLayout panel;

    @Override
    public void onClick(View view) {
        // Dispatches on view id; each share icon id maps to one platform name.
        int id = view.getId();
        if (id == R.id.share_cancel) {
            this.dismiss();
        } else if (id == R.id.share_summary) {

        } else if (id == R.id.share_wx) {
            share(Wechat.NAME);
        } else if (id == R.id.share_wxmoment) {
            share(WechatMoments.NAME);
        } else if (id == R.id.share_qq) {
            share(QQ.NAME);
        } else if (id == R.id.share_weibo) {
            share(SinaWeibo.NAME);
        } else if (id == R.id.share_wxfavorite) {
            share(WechatFavorite.NAME);
        }
    }

    public ShareDialog(Context context, int count) {
        super(context, R.style.HulkDialog);
        binding = DataBinder.inflate(LayoutInflater.from(getContext()), R.layout.dialog_hulk_share,
                null, false);
        setContentView(binding.getRoot());
        binding.setShareCount(count);
        // The pattern comes from a string resource and is applied to the current time in the China
        // locale. The result is the date text shown in the dialog and later drawn on the card.
        SimpleDateFormat format =
                new SimpleDateFormat(getContext().getString(R.string.hulk_share_format),
                        Locale.CHINA);
        binding.setShareText(format.format(System.currentTimeMillis()));
        binding.setPresenter(new ShareInputHandler());
        panel = (LinearLayout) binding.getRoot().findViewById(R.id.share_select_pannel);
        addShareIcons();

        String[] summarys = getContext().getResources().getStringArray(R.array.hulk_share_text);
        // The summary array must not be empty, since nextInt(0) throws; with five entries,
        // nextInt(5) picks an index from 0 to 4.
        summaryHolder.summary.set(summarys[new Random().nextInt(summarys.length)]);
        binding.setShareData(summaryHolder);
        // Registered here and unregistered in dismiss, so each instance keeps receiving summary
        // events until it is dismissed.
        BusHolder.getBus().register(eventHandler);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        BusHolder.getBus().unregister(eventHandler);
    }

    private void addShareIcons() {
        // One params object is shared by every icon: a 30 dp square with a 20 dp right margin,
        // centred vertically.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(new ViewGroup.LayoutParams((int) DataUtils.dpToPx
                        (getContext(), 30), (int) DataUtils.dpToPx(getContext(), 30)));
        params.setMargins(0, 0, (int) DataUtils.dpToPx(getContext(), 20), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        for (String name : shareTargets) {
            // Plain views with the platform drawable as their background act as the icons.
            View iv = new View(getContext());
            iv.setLayoutParams(params);
            if (Wechat.NAME.equals(name)) {
                iv.setId(R.id.share_wx);
                iv.setBackgroundResource(R.drawable.share_icon_wx);
                iv.setOnClickListener(this);
            } else if (WechatMoments.NAME.equals(name)) {
                iv.setId(R.id.share_wxmoment);
                iv.setBackgroundResource(R.drawable.share_icon_wxcircle);
                iv.setOnClickListener(this);
            } else if (QQ.NAME.equals(name)) {
                iv.setId(R.id.share_qq);
                iv.setBackgroundResource(R.drawable.share_icon_qq);
                iv.setOnClickListener(this);
            } else if (SinaWeibo.NAME.equals(name)) {
                iv.setId(R.id.share_weibo);
                iv.setBackgroundResource(R.drawable.share_icon_weibo);
                iv.setOnClickListener(this);
            } else if (WechatFavorite.NAME.equals(name)) {
                iv.setId(R.id.share_wxfavorite);
                iv.setBackgroundResource(R.drawable.share_icon_wxfavorite);
                iv.setOnClickListener(this);
            }
            panel.addView(iv);
        }
    }

    public class ShareEventHandler {

        private ShareEventHandler() {
        }

        @Subscribe
        public void onEvent(ShareDialog2.SummaryEvent event) {
            // Replaces the summary with the event's text, which updates the bound layout and the
            // text used by the next share.
            summaryHolder.summary.set(event.text);
            summaryHolder.summary.notifyChange();
            panel.invalidate();
        }
    }

    public static class ShareSummaryHolder {
        public ObservableField<String> summary = new ObservableField<>();
    }

    public class ShareInputHandler {
        public void onShareClick(View view) {
            // The dialog is not dismissed here, so its event handler stays registered and can
            // receive the edited summary.
            Intent intent = new Intent();
            intent.putExtra("share_dialog_summary", summaryHolder.summary.get());
            intent.putExtra("extra.from", "from.hulk.share");
            intent.setClass(getContext(), ShareInputActivity.class);
            getContext().startActivity(intent);
        }

        public void onCloseClick(View view) {
            dismiss();
        }
    }

    public void share(String platform) {
        ReportHelper.reportSharePlatform(platform);
        ToastUtils.showToast(getContext(), getContext().getString(R.string.share_in_progress));
        // The file name carries the current time in milliseconds, so each share writes a new file
        // in the app image directory.
        File image = new File(AppConstants.IMAGE_DIR,
                "share_pic_" + System.currentTimeMillis() + ".jpg");
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.share_hulk_energy_daytime, null);
            ImageView bg = (ImageView) view.findViewById(R.id.hulk_share_bg);
            TextView count = (TextView) view.findViewById(R.id.hulk_share_value);
            TextView text = (TextView) view.findViewById(R.id.hulk_share_time);
            TextView summary = (TextView) view.findViewById(R.id.hulk_share_desc);

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Hours 6 through 17 count as day; for example, 17:59 uses the day background and
            // 18:00 the night one.
            boolean isDayTime = hour >= 6 && hour < 18;
            if (isDayTime) {
                bg.setImageResource(R.drawable.hulk_share_day_bg);
            } else {
                bg.setImageResource(R.drawable.hulk_share_night_bg);
            }

            DataUtils.setBoldFont(count);
            count.setText(String.valueOf(binding.getShareCount()));
            text.setText(binding.getShareText());
            summary.setText(binding.getShareData().summary.get());

            // The card is measured at exactly 360 dp wide (for example, 1080 px at density 3),
            // with its height left to its content. It is then laid out at that size so it can be
            // drawn without being attached to a window.
            view.measure(View.MeasureSpec.makeMeasureSpec((int) DataUtils.dpToPx(getContext(), 360),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            // Bitmap width matches the measured card width, so the card fills the bitmap on any
            // density.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);

            ImageUtils.saveBitmap(image.getParent(), image.getName(), bitmap);
            bitmap.recycle();
        } catch (Exception e) {
            // the share goes on even if the picture could not be rendered
        }

        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(true);
        oks.setPlatform(platform);
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // The summary serves as both title and text, and the image path is set whether or not the
        // rendering above succeeded.
        oks.setTitle(binding.getShareData().summary.get());
        oks.setText(binding.getShareData().summary.get());
        oks.setImagePath(image.getPath());
        oks.setVenueName("ShareSDK");

        // 启动分享GUI
        oks.show(getContext());

        // Closing here also unregisters the event handler through the dismiss override.
        this.dismiss();
    }

}
