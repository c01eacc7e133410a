/*
 * Drives the one-click connect page. It shows the current or best node with its flag, a status
 * label, and the signed-in account with its expiry date. Status updates from the activity, the
 * bound service, node pings and sign-in changes all become Handler messages, so that label and
 * node changes are made through the handler. The button starts a connection with the app-chosen
 * node, or asks for confirmation and then stops an active one. Ping and sign-in listeners are
 * registered only while the page is shown, through onViewShowed and onViewVeiled.
 */
package com.lorvezo.vpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.FragmentActivity;
import com.lorvezo.vpn.activity.component.OneKeyButton;
import com.lorvezo.vpn.activity.component.TabFragment;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.aidl.VpnService;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.event.NodePingListener;
import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.event.UserAuthListener;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OneKeyFragment extends TabFragment implements NodePingListener, UserAuthListener
{
    /**
     * The static instance is used from the button's click listener to start the confirmation
     * dialog so that its result returns to this fragment.
     */
    @SuppressLint("StaticFieldLeak")
    public static OneKeyFragment instance;
    public Context context;
    public TextView tvNodeState;
    public TextView tvNodeName;
    public ImageView ivNodeFlag;
    public LinearLayout llAccount;
    public TextView tvAccountValue;
    public TextView tvExpiryTitle;
    public TextView tvExpiryValue;
    public OneKeyButton onekeyConnect;

    public NodeService nodeService;
    public NodePingNotifier npNotifier;
    public UserAuthNotifier uaNotifier;

    public Resources res = null;

    public static OneKeyFragment newInstance(FragmentActivity parent) {
        OneKeyFragment fragment = new OneKeyFragment();
        instance = fragment;
        fragment.parent = parent;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        res = getResources();
        nodeService = NodeService.getInstance();
        uaNotifier = UserAuthNotifier.getInstance();
        npNotifier = NodePingNotifier.getInstance();

        return inflater.inflate(R.layout.onekey_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // These views are looked up through the activity rather than the fragment's own view, so
        // the ids must be unique in the activity's whole view tree.
        tvNodeState = activity.findViewById(R.id.tv_cur_node_state);
        tvNodeName = activity.findViewById(R.id.tv_cur_node_name);
        ivNodeFlag = activity.findViewById(R.id.iv_cur_node_flag);
        llAccount = activity.findViewById(R.id.ll_account);
        tvAccountValue = activity.findViewById(R.id.tv_onykey_account_value);
        tvExpiryTitle = activity.findViewById(R.id.tv_onykey_expiry_title);
        tvExpiryValue = activity.findViewById(R.id.tv_onykey_expiry_value);

        onekeyConnect = activity.findViewById(R.id.btn_onekey_connect);
        onekeyConnect.setOnClickListener((View v) -> {
            // an active connection asks for confirmation before it is stopped
            if (VpnStatus.isActive()) {
                String title = res.getString(R.string.title_cancel);
                String tip = res.getString(R.string.cancel_connection_query);
                Intent intent = DialogActivity.build(context, tip, title, 3);
                OneKeyFragment.instance.startActivityForResult(intent, 1);
            } else {
                ((MainActivity)parent).start(null);
            }
        });
    }

    @Override
    public void onSegmented(RadioGroup rg, int checkedId) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every confirmed result stops the VPN whatever its request code, because the cancel
        // dialog is the only one this fragment opens.
        if (resultCode == Activity.RESULT_OK) {
            ((MainActivity)parent).stop();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void updateNodeStatus(NodeBase node) {
        if (node == null) { return; }

        tvNodeName.setText(node.name);
        if (StringUtil.isEmpty(node.code)) {
            ivNodeFlag.setImageResource(R.drawable.flag_default);
        } else {
            // Flags are read from assets at flag/<code>.png; a missing asset, like an empty code,
            // falls back to the default flag.
            Bitmap flag = FileUtil.getAssetsImage(context, "flag/" + node.code + ".png");
            if (flag != null) { ivNodeFlag.setImageBitmap(flag); }
            else { ivNodeFlag.setImageResource(R.drawable.flag_default); }
        }
    }

    public void onViewShowed() {
        parent.setHeadTitle(R.string.app_local_name);

        updateStatus();
        // Listeners are added here and removed in onViewVeiled, so ping and auth events only reach
        // the page while it is visible.
        uaNotifier.addListener(this);
        npNotifier.addListener(this);
    }

    public void onViewVeiled() {
        uaNotifier.removeListener(this);
        npNotifier.removeListener(this);
    }

    public final void updateStatus() {
        // The sign-in panel refreshes right away even when no VPN service is bound.
        handler.sendEmptyMessage(4);

        VpnService service = Settings.Variable.vpnService;
        if (service == null) { return; }

        // The service state and node come from binder calls, so they are read on the thread pool;
        // any failure is only logged.
        Settings.Variable.threadPool.submit(() -> {
            try { updateStatus(service.getState(), service.getNode()); }
            catch (Exception e) { LogUtil.e(e); }
        });
    }

    public void updateStatus(int status, NodeBase node) {
        // The button status is always set, even for status values that the switch below leaves
        // unmapped.
        onekeyConnect.setStatus(status);

        // A new Message has what 0, which the handler ignores, so statuses other than 1 to 4
        // change only the button.
        Message msg = new Message();
        msg.obj = node;

        switch (status) {
        case 1:
            msg.what = 2;
            break;

        case 2:
        case 3:
            msg.what = 3;
            break;

        case 4:
            // Status 4 shows the best candidate from nodeService.peek() in place of the reported
            // node, together with the best-node label.
            msg.obj = nodeService.peek();
            msg.what = 1;
            break;
        }

        handler.sendMessage(msg);
    }

    public final void updateLoginStatus() {
        if (!AuthenService.isLogined()) {
            llAccount.setVisibility(View.GONE);
            return;
        }

        llAccount.setVisibility(View.VISIBLE);

        Date expiryTime = Settings.Variable.expiryTime;
        if (expiryTime == null) {
            tvExpiryTitle.setVisibility(View.GONE);
            tvExpiryValue.setVisibility(View.GONE);
        } else {
            // The expiry date is shown as year-month-day, for example 2030-01-31.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            tvExpiryValue.setText(df.format(expiryTime));
            tvExpiryTitle.setVisibility(View.VISIBLE);
            tvExpiryValue.setVisibility(View.VISIBLE);
        }

        if (StringUtil.isEmpty(Settings.Variable.phoneNum)) {
            tvAccountValue.setText(res.getString(R.string.unbind_phone));
        } else {
            tvAccountValue.setText(Settings.Variable.phoneNum);
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // A null node leaves the previous name and flag in place and changes only the
                // state label.
                if (msg.obj != null) { updateNodeStatus((NodeBase)msg.obj); }
                tvNodeState.setText(R.string.cur_best_node);
                break;

            case 2:
                if (msg.obj != null) { updateNodeStatus((NodeBase)msg.obj); }
                tvNodeState.setText(R.string.connecting);
                break;

            case 3:
                if (msg.obj != null) { updateNodeStatus((NodeBase)msg.obj); }
                tvNodeState.setText(R.string.connected_node);
                break;

            case 4:
                updateLoginStatus();
                break;
            }
        }
    };

    @Override
    public void onNodePinged(NodeBase node) {
        if (node == null) { return; }

        // Only public overseas nodes can change the label, and only while no VPN is active, so
        // ping results never replace the node of a running connection.
        if (!(node instanceof ServiceListResp.PublicNode)) { return; }

        if (VpnStatus.isActive()) { return; }

        if (node.type != ServiceListResp.ServerType.overseas) { return; }

        NodeBase fastNode = nodeService.peek();
        String nowNode = Tools.toString(tvNodeName.getText());
        // The update is skipped when the label already names the best node, which avoids redrawing
        // after every ping. A null best node still posts a message, and that message changes only
        // the label.
        if (fastNode != null && nowNode.equals(fastNode.name)) { return; }

        Message msg = new Message();
        msg.what = 1;
        msg.obj = fastNode;
        handler.sendMessage(msg);
    }

    @Override
    public void onAuthenChanged() {
        // Sign-in changes can arrive from other threads, so the panel refresh goes through the
        // handler.
        handler.sendEmptyMessage(4);
    }
}
