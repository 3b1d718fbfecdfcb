/*
 * Shows a horizontal, centred row of indicator dots. setCountNum replaces the row with a given
 * number of dots in the off image. setSelectOrder then repaints every dot so only the one at the
 * given position shows the selected image. That image is main_point_on unless setSelectid has
 * stored another drawable id.
 */
package com.evdenor.light.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdenor.light.R;

public class ImageCountView extends LinearLayout {
    /**
     * Drawable id used for the selected dot; -1 means none was set, and main_point_on is used
     * instead.
     */
    private int selectId = -1;
    private ImageView images[];

    public ImageCountView(Context context) {
        this(context, null);
    }

    public ImageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
    }
    
    /**
     * Dots from the previous call are removed first, so calls replace the row rather than add to
     * it. A count of 0 or 1 stops after that removal and leaves the row empty.
     */
    public void setCountNum(int mCount){
        if(images != null){
            for (int i = 0; i < images.length; i++) {
                removeView(images[i]);
            }
        }
        if(mCount == 0 || mCount == 1){
            
            return;
        }
        images = new ImageView[mCount];
        for (int i = 0; i < images.length; i++) {
            images[i] = new ImageView(getContext());
            images[i].setImageResource(R.drawable.main_point_off);
            images[i].setPadding(8, 0, 8, 0);
            addView(images[i]);
        }
        
    }
    /**
     * Positions past the last dot are ignored: with 3 dots, order 3 returns early, while order 1
     * lights the middle dot and turns the other two off.
     */
    public void setSelectOrder(int order){
        if(images == null || order >= images.length){
            
            return;
        }
        int index =0;
        for(ImageView view:images){
            if(index == order){
                if(selectId != -1){
                    view.setImageResource(selectId);
                }else{
                    view.setImageResource(R.drawable.main_point_on);
                }
            }else{
                view.setImageResource(R.drawable.main_point_off);
            }
            index++;
        }
    }

    public int getSelectid() {
        return selectId;
    }

    public void setSelectid(int selectid) {
        this.selectId = selectid;
    }

}
