package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;

import com.evdenor.light.R;
import com.evdenor.light.activity.BrowserActivity;

/**
 * The Yuan Meng partner service, opened from the profile once its warning has been accepted: the
 * partner's page in the app's browser screen, under the partner's name.
 */
public class YuanMengActivity extends BrowserActivity {

    /**
     * Address of the partner's service page.
     */
    public static final String YUAN_MENG_URL = "http://m.partner.example/yuanmeng/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra("url") == null) {
            intent.putExtra("url", YUAN_MENG_URL);
        }
        if (intent.getStringExtra("title") == null) {
            intent.putExtra("title", getString(R.string.partner_yuan_meng));
        }
        super.onCreate(savedInstanceState);
    }
}
