/*
 * Shows the subscription packages and starts a Google in-app purchase for the one the user picks.
 * On create it reuses the package and pay-channel lists cached in Settings.Variable when they are
 * fresh and not empty; otherwise GetPackageTask fetches them, and handler messages show the
 * loading view (1) and then call loadData (2). loadData fills the adapter, puts the lowest monthly
 * fee into the description and picks the first "gooiap" channel. Subscribe Now needs both a
 * selected package and that channel, and the purchase result comes back through onActivityResult
 * and onPaymentResult.
 */
package com.lorvezo.vpn.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.adapter.SubscribeAdapter;
import com.lorvezo.vpn.activity.component.BaseActivity;
import com.lorvezo.vpn.activity.payment.GoogleInAppTask;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.rmi.GetPackage;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.ToastUtil;

import java.util.Date;

public class SubscribeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleInAppTask.PaymentResult {

    public ListView lvSubscribeList;
    public ImageButton btnSubscribeBack;
    public Button btnSubscribeSkip;
    public Button btnSubscribeNow;
    public AnimationDrawable animation;
    public ImageView ivLoadAnim;
    public TextView tvSubscribeDesc;
    public RelativeLayout loadLayout;
    public LinearLayout llSubscribe;

    // 是否是新用户
    public boolean isNewUser = true;

    public SubscribeAdapter adapter;

    public PackageItem selectedItem;
    public PayChannel payChannel;
    public GoogleInAppTask gooiapTask;

    /**
     * Message 1 hides the package list and runs the loading animation. Message 2 calls loadData,
     * which swaps the views back only when packages are cached.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    loadData();
                    break;
                case 1:
                    llSubscribe.setVisibility(View.GONE);
                    loadLayout.setVisibility(View.VISIBLE);
                    animation.start();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_subscribe);

        // Falls back to the field's initial true when the extra is absent, so a caller that sends
        // nothing gets the new-user layout.
        isNewUser = getIntent().getBooleanExtra("isNewUser", isNewUser);

        lvSubscribeList = findViewById(R.id.lv_subscribe_list);
        lvSubscribeList.setOnItemClickListener(this);

        btnSubscribeBack = findViewById(R.id.btn_subscribe_back);
        btnSubscribeSkip = findViewById(R.id.btn_subscribe_skip);

        // New users get only Skip and returning users get only Back, so each button's handler only
        // runs for its own kind of user.
        if (isNewUser) { // 新用户
            btnSubscribeBack.setVisibility(View.GONE);
        } else {
            btnSubscribeSkip.setVisibility(View.GONE);
        }

        btnSubscribeSkip.setOnClickListener(this);
        btnSubscribeBack.setOnClickListener(v -> onBackPressed());

        btnSubscribeNow = findViewById(R.id.btn_subscribe_now);
        btnSubscribeNow.setOnClickListener(this);

        tvSubscribeDesc = findViewById(R.id.tv_subscribe_desc);

        llSubscribe = findViewById(R.id.ll_subscribe);
        loadLayout = findViewById(R.id.rl_loading_anim);
        ivLoadAnim = loadLayout.findViewById(R.id.iv_loading_anim);
        animation = (AnimationDrawable) ivLoadAnim.getDrawable();

        adapter = new SubscribeAdapter(this);
        lvSubscribeList.setAdapter(adapter);

        // A network fetch is skipped only when the cached list has at least one item and its fetch
        // time has not expired.
        if (!DateUtil.isExpired(Settings.Variable.getPackageTime) && Settings.Variable.packages != null && Settings.Variable.packages.size() >= 1) {
            loadData();
        } else {
            new GetPackageTask().execute();
        }

    }

    public final void loadData() {
        if (Settings.Variable.packages != null && Settings.Variable.packages.size() >= 1) {
            loadLayout.setVisibility(View.GONE);
            llSubscribe.setVisibility(View.VISIBLE);
            SubscribeAdapter.Result result = adapter.setList(Settings.Variable.packages);
            CharSequence str = tvSubscribeDesc.getText();
            // The layout text holds a "#Price#" placeholder. A minimum monthly fee of 4.5 becomes
            // "4.50". Once it is replaced, a later call finds no placeholder and leaves the text
            // unchanged.
            String descStr = str.toString().replaceAll("#Price#", String.format("%.2f", result.minMonthlyFee));
            animation.stop();
            tvSubscribeDesc.setText(descStr);
            // Starts from the adapter's default choice, so Subscribe Now works without a tap on
            // the list.
            selectedItem = result.selectedItem;
            // use the first Google in-app channel as the pay channel
            for (PayChannel channel : Settings.Variable.channels) {
                if ("gooiap".equalsIgnoreCase(channel.getGateway())) {
                    payChannel = channel;
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        boolean handled = gooiapTask.handleResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPaymentResult(boolean result) {
        // Only a successful purchase by a new user moves on to MainActivity. Returning users stay
        // on this screen.
        if (result && isNewUser) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> c, View view, int position, long id) {
        // Keeps the adapter's highlight and selectedItem pointing at the same row.
        adapter.setSelected(position);
        selectedItem = (PackageItem) adapter.getItem(position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnSubscribeNow.getId()) {
            if (selectedItem == null || payChannel == null) {
                ToastUtil.show(this, getString(R.string.iap_service_not_available));
                return;
            }
            gooiapTask = new GoogleInAppTask(this, selectedItem);
            gooiapTask.execute(payChannel, false);
        } else if (v.getId() == btnSubscribeSkip.getId()) {
            if (isNewUser) {
                Intent intent = new Intent(this, MainActivity.class);
                // Clearing the task stops Back from returning to the subscribe screen after the
                // skip.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

        }
    }

    public final class GetPackageTask extends AsyncTask<String, String, Boolean> {

        public GetPackage getPackage = new GetPackage();

        private GetPackageTask() {}

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            PackageResp resp = getPackage.getResult();
            // The cache and its timestamp are replaced only when the response has items, so a
            // failed fetch keeps whatever was cached before.
            if (resp != null && resp.items.size() > 0) {
                Settings.Variable.packages = resp.items;
                Settings.Variable.channels = resp.channels;
                Settings.Variable.getPackageTime = new Date();
            }
            // Sent whatever the outcome. When the cache is still empty, loadData changes nothing
            // and the loading view stays up.
            handler.sendEmptyMessage(2);

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            handler.sendEmptyMessage(1);
        }

        @Override
        public Boolean doInBackground(String... params) {
            // onPostExecute ignores this Boolean and reads the response from
            // getPackage.getResult() instead.
            return getPackage.doSubmit();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // A cancelled fetch still asks loadData to show whatever cached packages exist.
            handler.sendEmptyMessage(2);

        }
    }
}
