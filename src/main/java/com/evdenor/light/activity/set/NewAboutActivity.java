/*
 * Shows the about page: the version line, an upgrade entry with a hint, and links to the
 * agreement, the website and weibo. onCreate binds the views in getRunningInstance and then wires
 * the title bar and click listeners in initContent. onResume refreshes the upgrade hint each time
 * the page comes back to the foreground. onClick routes every tap by view id.
 */
package com.evdenor.light.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralviza.DataUtils;
import ralviza.TabActivity;
import ralviza.AppUpdater;

import com.evdenor.light.activity.LoadingActivity;
import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

public class NewAboutActivity extends TabActivity implements View.OnClickListener {
    /**
     * panelWelcome is hidden as soon as it is bound, but initContent still registers it for
     * clicks.
     */
    private View panelAgreement, panelWelcome;

    private MainTitleBar titleBar;
    private TextView textDsc;

    // new version
    private View panelUpgrade;
    /**
     * Hint inside the upgrade panel; onResume shows or hides it.
     */
    private TextView textUpgrade;

    private TextView textWiki;
    private TextView textWeiboer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initContent, which dereferences the views bound here.
        getRunningInstance();
        initContent();
    }

    /**
     * Layout resource handed to TabActivity; this class never calls setContentView itself.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.about_page;
    }

    public void getRunningInstance() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        textDsc = (TextView) findViewById(R.id.about_app_ver);
        panelUpgrade = findViewById(R.id.about_upgrade_pannel);
        panelWelcome =  findViewById(R.id.about_welcome_pannel);
        panelWelcome.setVisibility(View.GONE);
        panelAgreement = findViewById(R.id.about_agreement_pannel);
        textWiki = (TextView) findViewById(R.id.about_website);
        textWeiboer = (TextView) findViewById(R.id.about_weibo);
        textUpgrade = (TextView) findViewById(R.id.about_upgrade_hint);
    }

    public void initContent(){
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.ui_sys_set_about), this);
        // The version line fills a fixed version string into the about_app_current_version
        // template.
        textDsc.setText(getString(R.string.about_app_current_version, "2.6.3"));
        panelUpgrade.setOnClickListener(this);
        panelWelcome.setOnClickListener(this);
        panelAgreement.setOnClickListener(this);
        textWiki.setOnClickListener(this);
        textWeiboer.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hint is shown when either the app or the device has a newer version available; it is
        // checked on every resume, so it updates after returning from the update screen.
        if (AppUpdater.hasNewAppVersion() || AppUpdater.hasNewDeviceVersion()) {
            textUpgrade.setVisibility(View.VISIBLE);
        } else {
            textUpgrade.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.about_upgrade_pannel) {
            openWithAnim(NewCheckUpdateActivity.class, true);
        } else if (id == R.id.about_welcome_pannel) {
            Intent introIntent = new Intent(this, LoadingActivity.class);
            // Starts LoadingActivity with "extra.from" set to 1.
            introIntent.putExtra("extra.from", 1);
            startActivity(introIntent);
        } else if (id == R.id.about_agreement_pannel) {
            // The agreement and website links open through a browser intent built from a title
            // string and a URL resource.
            openIntent(DataUtils.buildBrowserIntent(this, getString(R.string.ui_regist_user_rule), getString(R.string.register_agreement_url)));
        } else if (id == R.id.about_website) {
            openIntent(DataUtils.buildBrowserIntent(this, getString(R.string.ui_sys_set_page), getString(R.string.homepage_url)));
        } else if (id == R.id.about_weibo) {
            Intent intent = DataUtils.buildViewIntent(this, getString(R.string.weibo_url));
            // buildViewIntent can return null, and in that case the tap does nothing.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openIntent(intent);
            }
        }
    }
}
