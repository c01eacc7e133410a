/*
 * Checks MainActivity's tabs and node list after a login. The first test clicks each tab in turn
 * and checks the pager page, the shown fragment, the checked button and which title is visible,
 * then logs out with the screen closed. The second edits the /ServerList answer, waits until every
 * node has been pinged, and follows clicks on the list to online support, to a start request, and
 * to a switch confirmation while connected.
 */
package com.lorvezo.vpn;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.activity.MainActivity;
import com.lorvezo.vpn.activity.OnlineSupport;
import com.lorvezo.vpn.aidl.NodeBase;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.NodeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppCase {

    @Test
    public void eachTabOpensItsPageAndTheTitleFollows() throws Exception {
        loggedIn();
        hostVpnService();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        TextView title = main.findViewById(R.id.tv_head_title);
        // Each row holds the button id, the expected pager page and the expected title; 0 marks
        // the plans page, which shows two title buttons in place of one title.
        int[][] tabs = {{R.id.rb_package, 1, R.string.net_node_list}, {R.id.rb_netnode, 2, 0},
                {R.id.rb_profile, 3, R.string.personal_center}, {R.id.rb_connect, 0, R.string.app_local_name}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab[1], main.mainViewPager.getCurrentItem());
            assertSame(main.listFragment[tab[1]], main.lastShowFragment);
            assertTrue(((RadioButton) main.findViewById(tab[0])).isChecked());
            boolean plans = tab[2] == 0;
            assertEquals(plans ? View.GONE : View.VISIBLE, title.getVisibility());
            assertEquals(plans ? View.VISIBLE : View.GONE, main.llMultiTitle.getVisibility());
            if (plans) {
                assertEquals(main.getString(R.string.monthly_plan), main.rbFirstTitle.getText().toString());
                assertEquals(main.getString(R.string.traffic_plan), main.rbLastTitle.getText().toString());
            } else {
                assertEquals(main.getString(tab[2]), title.getText().toString());
            }
        }

        // The screen is closed before logout, so no live MainActivity can react to it.
        screen.pause().stop().destroy();
        AuthenService.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // a closed main screen sends nobody to log in
    }

    @Test
    public void nodesArePingedAndListedDomesticLastWithSupportOnTop() throws Exception {
        loggedIn();
        serverAnswers("/ServerList", xml -> xml.replaceFirst("<server ", // a server of a type this app does not know is skipped
                "<server name=\"Relay\" type=\"relay\" code=\"XX\"><node ip=\"127.0.1.91\" name=\"Relay\"/></server><server "));
        NodeService nodes = NodeService.getInstance();
        nodes.refresh();
        // Four public nodes means the relay server was left out; a delay above 0 shows that each
        // node was pinged.
        waitFor(() -> nodes.getAllPubNodes().size() == 4 && nodes.getAllPubNodes().stream().allMatch(n -> n.delay > 0));
        NodeBase best = nodes.peek();
        // The best node is an overseas one, even though a domestic node is listed too.
        assertEquals(ServiceListResp.ServerType.overseas, best.type);
        hostVpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(best.name, ((TextView) main.findViewById(R.id.tv_cur_node_name)).getText().toString());
        assertEquals(main.getString(R.string.cur_best_node), ((TextView) main.findViewById(R.id.tv_cur_node_state)).getText().toString());

        main.findViewById(R.id.rb_package).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.netNodeFragment.nodeListView;
        List<String> names = new ArrayList<>();
        for (NodeBase node : main.netNodeFragment.profileAdapter.getProfiles()) names.add(node.group + "/" + node.name);
        // Overseas nodes come before domestic ones; list position 0 is the support row, so node
        // rows start at position 1.
        assertEquals("[United States/Los Angeles, United States/New York, Japan/Tokyo, China/Shanghai]", names.toString());

        list.performItemClick(null, 0, 0);
        started(OnlineSupport.class);

        // With permission granted, clicking a node while disconnected goes straight to a start
        // request.
        ShadowVpnService.setPrepareResult(null);
        list.performItemClick(null, 3, 0);
        assertEquals("Tokyo", ((NodeBase) vpnStartRequested().getParcelableExtra("node")).name);

        // Status 2 makes the app treat itself as connected, so a node click asks for a switch
        // through an activity started for a result.
        VpnStatus.status.set(2);
        list.performItemClick(null, 4, 0);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Shanghai", ((NodeBase) ask.getParcelableExtra("node")).name);
        assertEquals(main.getString(R.string.vpn_switch_node) + ":Shanghai", ask.getStringExtra("title"));
    }
}
