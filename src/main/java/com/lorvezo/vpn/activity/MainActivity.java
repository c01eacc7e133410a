/*
 * Hosts the app's four tab pages in a ViewPager, keeps the bottom tabs and header in step with the
 * page that is showing, and starts and stops the VPN tunnel. It binds to the remote VPN service
 * through BoundService and stores the bound service in Settings.Variable.vpnService, which stop()
 * and OneKeyFragment read. Status and error reports come back through vpnCallback, which updates
 * the one-key page and may raise a notification, send the user to registration or start an upgrade
 * check. Sign-in changes arrive through onAuthenChanged, which either refreshes data or sends the
 * user back to the login screen.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.FragmentActivity;
import com.lorvezo.vpn.activity.component.TabFragment;
import com.lorvezo.vpn.activity.component.TipRadioButton;
import com.lorvezo.vpn.activity.task.CheckUpgradeTask;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.aidl.VpnCallback;
import com.lorvezo.vpn.core.VpnConnect;
import com.lorvezo.vpn.event.UserAuthListener;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.service.AppLifecycle;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.service.BoundService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.service.NotifyService;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.ToastUtil;


public class MainActivity extends FragmentActivity
    implements View.OnClickListener, UserAuthListener, BoundService.Listener
{
    public TextView            tvHeadTitle;
    public RadioGroup          llMultiTitle;
    public RadioButton         rbFirstTitle;
    public RadioButton         rbLastTitle;

    public ViewPager           mainViewPager;
    public Fragment[]          listFragment = new Fragment[4];
    public FragmentPagerAdapter fpAdapter;
    public TipRadioButton[]    rbBottomTab = new TipRadioButton[4];
    public TabFragment         lastShowFragment;
    public OneKeyFragment      oneKeyFragment;
    public NetNodeFragment     netNodeFragment;
    public PackageFragment     packageFragment;
    public PersonalFragment    personalFragment;
    public BoundService        boundService;
    public NodeService         nodeService;
    public NotifyService       notifyService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are created before initView because initView attaches to boundService and the
        // fragments built there call back into this activity.
        boundService = new BoundService(this);
        notifyService = new NotifyService(this);
        nodeService = NodeService.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_tab_activity);

        initView();

        // Both listeners are removed again in onDestroy, so each registration here needs its
        // matching removal there.
        boundService.addListener(this);
        UserAuthNotifier.getInstance().addListener(this);
    }

    public final void initView() {
        mainViewPager = findViewById(R.id.main_viewpager);
        tvHeadTitle = findViewById(R.id.tv_head_title);
        llMultiTitle = findViewById(R.id.rg_main_title);
        rbFirstTitle = findViewById(R.id.rb_first_title);
        rbLastTitle = findViewById(R.id.rb_last_title);

        // Segment changes in the two-title header go to whichever tab page is currently shown, so
        // each page decides what its segments mean.
        llMultiTitle.setOnCheckedChangeListener((RadioGroup rg, int checkedId) -> {
            lastShowFragment.onSegmented(rg, checkedId);
        });

        rbBottomTab[0] = findViewById(R.id.rb_connect);
        rbBottomTab[1] = findViewById(R.id.rb_package);
        rbBottomTab[2] = findViewById(R.id.rb_netnode);
        rbBottomTab[3] = findViewById(R.id.rb_profile);

        // Clicks from every bottom tab go to onClick, which turns the view id into a page index.
        for (TipRadioButton tab : rbBottomTab) { tab.setOnClickListener(this); }

        oneKeyFragment  = OneKeyFragment.newInstance(this);
        netNodeFragment = NetNodeFragment.newInstance(this);
        packageFragment = PackageFragment.newInstance(this);
        personalFragment = PersonalFragment.newInstance(this);

        listFragment[0] = oneKeyFragment;
        listFragment[1] = netNodeFragment;
        listFragment[2] = packageFragment;
        listFragment[3] = personalFragment;

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the pager
        // always serves the same four instances from listFragment and never creates new ones.
        fpAdapter = new FragmentPagerAdapter(getSupportFragmentManager(),
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            public Fragment getItem(int position) { return listFragment[position]; }

            public int getCount() { return listFragment.length; }
        };

        mainViewPager.setAdapter(fpAdapter);
        mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // the tab switch is handled on scroll, once a page is wholly in view: hide the previous page, show the current one
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A nonzero offset means the pager is still between two pages, so the switch waits
                // until the offset returns to exactly 0.
                if (positionOffset != 0) { return; }

                // The previous page is veiled first so that it can drop its listeners before the
                // new page registers its own.
                if (lastShowFragment != null) { lastShowFragment.onViewVeiled(); }

                rbBottomTab[position].setChecked(true);

                switch (position) {
                case 0:
                    oneKeyFragment.onViewShowed();
                    lastShowFragment = oneKeyFragment;
                    break;

                case 1:
                    netNodeFragment.onViewShowed();
                    lastShowFragment = netNodeFragment;
                    break;

                case 2:
                    packageFragment.onViewShowed();
                    lastShowFragment = packageFragment;
                    break;

                case 3:
                    personalFragment.onViewShowed();
                    lastShowFragment = personalFragment;
                    break;
                }
            }

            public void onPageScrollStateChanged(int state) {}
            public void onPageSelected(int position) {}
        });

        // Starts a billing query; onAuthenChanged starts it again after every successful sign-in.
        BillingService.asyncQuery();

        mainViewPager.setCurrentItem(0);

        // vpnCallback is a field initializer, so it already exists here even though it is declared
        // further down the class.
        boundService.attach(vpnCallback);
    }

    @Override
    public void setMultipleTitle(String title1, String title2) {
        rbFirstTitle.setText(title1);
        rbLastTitle.setText(title2);
        tvHeadTitle.setVisibility(View.GONE);
        llMultiTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setHeadTitle(int resid) {
        tvHeadTitle.setText(resid);
        llMultiTitle.setVisibility(View.GONE);
        tvHeadTitle.setVisibility(View.VISIBLE);
    }

    public void setPageIndex(int index) {
        mainViewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rb_connect:
            mainViewPager.setCurrentItem(0, false);
            break;

        case R.id.rb_package:
            mainViewPager.setCurrentItem(1, false);
            break;

        case R.id.rb_netnode:
            mainViewPager.setCurrentItem(2, false);
            break;

        case R.id.rb_profile:
            mainViewPager.setCurrentItem(3, false);
            break;
        }
    }

    public void start(NodeBase node) {
        // VpnService.prepare returns an Intent only when the user has not yet given VPN consent.
        // In that case the consent screen opens with request code 1 and no connection is made.
        // That request code is left to super.onActivityResult.
        Intent preIntent = VpnService.prepare(this);
        if (preIntent != null) { startActivityForResult(preIntent, 1); return; }

        setPageIndex(0);

        // A null node means the caller left the choice to the app, so the node comes from
        // nodeService.poll().
        if (node == null) { node = nodeService.poll(); }

        VpnConnect.connect(this, node);
    }

    public void stop() {
        // The one-key page is set to status 3 at once, before the remote call, and this happens
        // even when no service is bound.
        oneKeyFragment.updateStatus(3, null);

        if (Settings.Variable.vpnService == null) { return; }

        // The remote stop is a binder call, so it runs on the shared thread pool and not on the UI
        // thread; a RemoteException is only logged.
        Settings.Variable.threadPool.submit(() -> {
            try { Settings.Variable.vpnService.stop(); }
            catch (RemoteException e) { LogUtil.e(e); }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 carries an upgrade check result. The browser opens the download URL when
        // the user accepted or when the upgrade is forced, so a forced upgrade ignores a cancel.
        if (requestCode == 2 && data != null) {
            UpgradeResp upgrade = (UpgradeResp) data.getSerializableExtra("UpgradeResp");
            if (upgrade == null) { ToastUtil.show(this, R.string.upgrade_failed); }
            else {
                if (resultCode == Activity.RESULT_OK || upgrade.isForce()) {
                    Uri uri = Uri.parse(upgrade.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAuthenChanged() {
        if (AuthenService.isLogined()) {
            BillingService.asyncQuery();
            // A successful sign-in reloads billing data and the node list; passing true to
            // asyncLoad is the only call shown.
            NodeService.getInstance().asyncLoad(true);

            return;
        }

        ToastUtil.show(this, R.string.auth_invalid);

        // A lost sign-in replaces this activity with the login screen, and finish() keeps the user
        // from going back to the tabs.
        Intent intent = new Intent(this, UserLoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before detach so that no callback reaches an activity that is
        // being torn down.
        UserAuthNotifier.getInstance().removeListener(this);
        boundService.removeListener(this);
        boundService.detach();
        super.onDestroy();
    }

    public VpnCallback.Stub vpnCallback = new VpnCallback.Stub() {
        @Override
        public void trafficUpdated(long txBytes, long rxBytes) {}

        @Override
        public void statusChanged(int status, int error, NodeBase node) {
            oneKeyFragment.updateStatus(status, node);

            // Screen changes happen only while AppLifecycle reports a live activity; in the
            // background only the notification below can appear.
            if (AppLifecycle.getInstance().getAliveCount() > 0) {
                switch (error) {
                // these errors send the user back to registration
                case 1:
                case 4:
                    startActivity(new Intent(MainActivity.this, UserRegistActivity.class));
                    finish();
                    // Returning here also skips the notification for errors 1 and 4, because the
                    // user is already being sent to registration.
                    AuthenService.logout();
                    return;

                case 51:
                    new CheckUpgradeTask(MainActivity.this).execute();
                    break;

                default:
                    break;
                }
            }

            // Error 0 means there is nothing to report, so status-only updates never raise a
            // notification.
            if (error == 0) { return; }

            notifyService.show(status, error);
        }
    };

    @Override
    public void onBound(com.lorvezo.vpn.aidl.VpnService service) {
        // Stored globally so that stop() and OneKeyFragment.updateStatus can reach the service
        // without holding this activity.
        Settings.Variable.vpnService = service;
        try {
            // The bound service's current state and node are read at once, so the one-key page
            // shows a tunnel that was already running before this activity bound.
            int status = service.getState();
            NodeBase node = service.getNode();
            oneKeyFragment.updateStatus(status, node);
        } catch (RemoteException e) {
            LogUtil.e(e);
        }
    }
}
