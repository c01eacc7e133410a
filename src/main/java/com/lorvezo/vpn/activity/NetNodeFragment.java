/*
 * Shows the public server nodes in an alphabet-indexed list, with a fixed header row that opens
 * online support. A tap on a node connects through MainActivity.start. While a VPN is active the
 * tap first opens a confirmation dialog, and the chosen node comes back through onActivityResult.
 * The list is filled the first time the page is shown, with nodes sorted by name and domestic
 * nodes moved to the end. The alphabet index scrolls to the first node whose name starts with the
 * touched letter.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.adapter.ServerNodeAdapter;
import com.lorvezo.vpn.activity.component.AlphabetListView;
import com.lorvezo.vpn.activity.component.FragmentActivity;
import com.lorvezo.vpn.activity.component.TabFragment;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.NodeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetNodeFragment extends TabFragment
{
    public ServerNodeAdapter profileAdapter;
    public static NetNodeFragment instance;
    public ListView nodeListView;
    public AlphabetListView alphabetListView;
    public View contactHeader = null;
    public LayoutInflater inflater = null;
    public Context context =  null;
    public Resources res = null;

    public static NetNodeFragment newInstance(FragmentActivity parent) {
        NetNodeFragment fragment = new NetNodeFragment();
        // The static instance is used from the click listener to open the dialog and receive its
        // result.
        instance = fragment;
        fragment.parent = parent;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        res = getResources();
        context = inflater.getContext();
        return inflater.inflate(R.layout.netnode_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        alphabetListView = getView().findViewById(R.id.listview_contact);
        nodeListView = alphabetListView.getListView();

        // The header row becomes position 0 of the list, which shifts every node row down by one.
        contactHeader = inflater.inflate(R.layout.list_item_service, null);
        nodeListView.addHeaderView(contactHeader);
        // In this lambda the parameter parent is the AdapterView and shadows the fragment's parent
        // field, so the hosting activity is reached through this.parent.
        nodeListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // the header row opens online support
            if (position == 0 && nodeListView.getHeaderViewsCount() == 1) {
                startActivity(new Intent(context, OnlineSupport.class));
            } else if (VpnStatus.isActive()) {
                // After addHeaderView the list adapter is a header-wrapping adapter, so getItem
                // takes the raw position and already allows for the header row.
                NodeBase node = (NodeBase)parent.getAdapter().getItem(position);
                String title = res.getString(R.string.vpn_switch_node) + ":" + node.name;
                String message = res.getString(R.string.switch_connection_query);
                Intent intent = DialogActivity.build(NetNodeFragment.instance.getContext(),
                    message, title, 3);
                intent.putExtra("node", node);
                // The node travels in the dialog intent and comes back in the result data, where
                // onActivityResult starts it.
                NetNodeFragment.instance.startActivityForResult(intent, 1);
            } else {
                Object node = parent.getAdapter().getItem(position);
                MainActivity activity = (MainActivity)this.parent;
                if (node == null) { return; }

                activity.start((NodeBase)node);
            }
        });
    }

    @Override
    public void onSegmented(RadioGroup rg, int checkedId) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any confirmed result that carries a node starts the connection; a cancelled dialog does
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            Parcelable node = data.getParcelableExtra("node");

            MainActivity activity = (MainActivity)parent;

            if (node != null) {
                activity.start((NodeBase)node);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onViewShowed() {
        parent.setHeadTitle(R.string.net_node_list);

        List<NodeBase> nodes = NodeService.getInstance().getAllPubNodes();
        // The list is built only while the list view reports no rows and the service has public
        // nodes, so later showings keep the first list.
        if (nodeListView.getCount() < 1 && nodes != null && nodes.size() > 0) {
            List<NodeBase> others = new ArrayList<NodeBase>();
            ServiceListResp.NameComparator comparator = new ServiceListResp.NameComparator();
            // The returned list is sorted and reordered in place, and the adapter is given that
            // same list.
            Collections.sort(nodes, comparator);
            // domestic nodes are moved to the end of the list
            for (int i = 0; i < nodes.size(); i++) {
                NodeBase node = nodes.get(i);
                if (node.type == ServiceListResp.ServerType.domestic) {
                    // The i-- keeps the loop from skipping the element that shifts into slot i.
                    // For example, [A domestic, B, C] becomes [B, C] with others [A], and after
                    // the append the list is [B, C, A].
                    nodes.remove(i--);
                    others.add(node);
                }
            }
            if (others.size() > 0) { nodes.addAll(others); }

            profileAdapter = new ServerNodeAdapter(context, nodes);
            alphabetListView.setAdapter(profileAdapter, positionListener);
        }
    }

    public void onViewVeiled() { }

    public AlphabetListView.AlphabetPositionListener positionListener = new AlphabetListView.AlphabetPositionListener() {
        @Override
        public int getPosition(String alphabet) {
            // Returning -1 tells the alphabet view there is no match, which also covers the case
            // where the list has not been built yet.
            if (profileAdapter == null || profileAdapter.getProfiles() == null) { return -1; }

            List<NodeBase> profileList = profileAdapter.getProfiles();

            for (int i = 0; i < profileList.size(); i++) {
                try {
                    NodeBase node = profileList.get(i);
                    // A node whose name is empty or null throws here; the catch logs it and the
                    // loop moves on to the next node.
                    Character c = node.name.charAt(0);
                    if (c.toString().equals(alphabet)) {
                        // The header count is added because list positions include the header;
                        // with one header, a first "B" node at index 2 maps to position 3.
                        return i + nodeListView.getHeaderViewsCount();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            return -1;
        }
    };
}
