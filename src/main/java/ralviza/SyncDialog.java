/*
 * Shows a dialog anchored at the screen bottom that offers sync targets. The constructor sets the
 * layout and window, then finds the three item layouts and fills them from which of QqAuth and
 * WeChatHelper report a binding. Items carry an Integer tag so one click listener from
 * setItemClickListener can tell them apart; the more item gets no tag here.
 */
package ralviza;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenor.light.R;

public class SyncDialog extends Dialog {
	private LinearLayout leftLayout;
	private LinearLayout centerLayout;
	private LinearLayout moreLayout;
	
	public SyncDialog(Context context) {
		super(context, R.style.BottomDialogWithAnim);
		
		setContentView(R.layout.sync_dialog);
		final Window window= this.getWindow();
		// Full screen width, height fitted to the content.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setDimAmount(0.4f);//背景蒙版透明度，可调节
		window.setGravity(Gravity.BOTTOM);
		
		initViews();
	}
	
	private void initViews() {
		leftLayout=(LinearLayout) findViewById(R.id.sync_dlg_left);
		centerLayout=(LinearLayout) findViewById(R.id.sync_dlg_center);
		moreLayout=(LinearLayout) findViewById(R.id.sync_dlg_more);
		
		// Runs after the three layouts are found, since refreshItems reads their children.
		refreshItems();
	}
	
	// Tags the items with the sync target: 1 for QQ, 2 for WeChat
	public void refreshItems() {
		final Context context=getContext();
		final ImageView leftIcon=(ImageView) leftLayout.findViewById(R.id.sync_left_icon);
		final TextView leftText=(TextView) leftLayout.findViewById(R.id.sync_left_text);
		// Both bound: QQ goes in the left slot and WeChat in the center slot.
		if (QqAuth.isBound() && WeChatHelper.isBound()) {
			final ImageView centerIcon=(ImageView) centerLayout.findViewById(R.id.sync_center_icon);
			final TextView centerText=(TextView) centerLayout.findViewById(R.id.sync_center_text);
			leftIcon.setImageResource(R.drawable.sync_icon_qq);
			leftText.setText(context.getString(R.string.sync_dlg_qq));
			centerIcon.setImageResource(R.drawable.sync_icon_wechat);
			centerText.setText(context.getString(R.string.sync_dlg_wechat));
			leftLayout.setTag(Integer.valueOf(1));
			centerLayout.setTag(Integer.valueOf(2));
		} else if (QqAuth.isBound()) {
			// INVISIBLE rather than GONE keeps the center slot's space, so the remaining items do
			// not shift.
			centerLayout.setVisibility(View.INVISIBLE);
			leftIcon.setImageResource(R.drawable.sync_icon_qq);
			leftText.setText(context.getString(R.string.sync_dlg_qq));
			leftLayout.setTag(Integer.valueOf(1));
		} else if (WeChatHelper.isBound()) {
			// With only WeChat bound, WeChat takes the left slot with tag 2. If neither is bound,
			// no view is changed.
			centerLayout.setVisibility(View.INVISIBLE);
			leftIcon.setImageResource(R.drawable.sync_icon_wechat);
			leftText.setText(context.getString(R.string.sync_dlg_wechat));
			leftLayout.setTag(Integer.valueOf(2));
		}
	}
	
	public void setItemClickListener(View.OnClickListener l) {
		// A null listener is ignored, leaving any earlier listeners in place; the listener tells
		// items apart by their tags.
		if (l != null) {
			leftLayout.setOnClickListener(l);
			centerLayout.setOnClickListener(l);
			moreLayout.setOnClickListener(l);
		}
	}
}
