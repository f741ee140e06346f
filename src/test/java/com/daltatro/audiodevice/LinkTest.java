/*
 * Tests finding the simulated sound source, binding it and keeping the link. Discovery messages
 * the device receives are kept in device.discovery and link commands in device.commands, so the
 * tests check both the UDP messages and the state text. Binding happens on its own when the saved
 * sn answers a scan, or by hand through the select dialog. After binding, the tests break the
 * link, take the device offline and drop the network.
 */
package com.daltatro.audiodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltatro.localAudio.AudioDeviceTcp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LinkTest extends SeatTestBase {

    @Test
    public void scanFindsTheDeviceAndTheSavedDeviceIsBoundAutomatically() {
        launch();
        // nothing bound yet: the device's RESPONSE_AUDIO is listed and pnlReBind shows
        waitFor("device listed", () -> App.audio_Devices.containsKey(device.sn)
                && activity.findViewById(R.id.pnlReBind).getVisibility() == View.VISIBLE);
        // The device runs locally, so its listed IP is loopback; nothing is bound yet, so the
        // discovery is not marked successful.
        assertEquals("127.0.0.1", App.audio_Devices.get(device.sn));
        assertFalse(App.isBroadcastSuccess);

        // Counting first lets the test find this scan's own REQUEST_AUDIO among earlier messages;
        // its sn is empty because no device is named.
        int before = device.discovery.size();
        activity.findViewById(R.id.btnSetting).performClick();
        activity.popMenuView.findViewById(R.id.menuAudioScan).performClick();
        waitFor("scan", () -> device.discovery.size() > before);
        assertEquals("REQUEST_AUDIO", device.discovery.get(before).get("type").getAsString());
        assertEquals("", device.discovery.get(before).get("sn").getAsString());

        // with the device's sn saved, its RESPONSE_AUDIO is answered with BIND_AUDIO
        App.setAudioGuid(device.sn);
        // Clearing the known devices makes the next RESPONSE_AUDIO count as new, so it goes
        // through the bind path with the saved sn.
        App.audio_Devices.clear();
        activity.findViewById(R.id.btnSetting).performClick();
        activity.popMenuView.findViewById(R.id.menuAudioScan).performClick();
        waitFor("paired", () -> stateText().equals("状态：已配对-" + device.sn));
        // The seat's Online command identifies the seat by App.deviceGuid.
        assertEquals(App.deviceGuid, command("Online").get("guid").getAsString());
        // the device's Online reply is handled just after the device has logged the seat's Online
        waitFor("device's audio port", () -> App.audioRemotePort == device.audioPort());
        assertEquals("声音源：", text(R.id.lbAudioGuid)); // the label is written once, at start
    }

    @Test
    public void manualBindThroughTheSelectDialog() {
        launch();
        waitFor("device listed", () -> activity.findViewById(R.id.pnlReBind).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnReBindRemote).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title counts the listed devices, here one.
        assertEquals("声音源绑定(1)", ((TextView) dialog.findViewById(R.id.lbTitlePhone)).getText().toString());
        ListView list = dialog.findViewById(R.id.lvSingles);
        // A row is built straight from the adapter to check what it shows: the sn as key and the
        // IP as value.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(device.sn, ((TextView) row.findViewById(R.id.txtKey)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.txtVal)).getText().toString());

        // no selection: 绑定声音 leaves the dialog open
        TextView ok = dialog.findViewById(R.id.ok);
        assertEquals("绑定声音", ok.getText().toString());
        ok.performClick();
        assertTrue(dialog.isShowing());

        // Clicking the row sets the selection that OK reads; only then does the dialog close and
        // bind.
        list.performItemClick(row, 0, 0);
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("状态：声音源-" + device.sn, stateText());
        // The state passes through 声音源- before 已配对-, and pairing also needs the Tcp link to be up.
        waitFor("paired", () -> stateText().equals("状态：已配对-" + device.sn) && App.isTcpConnected);
        assertEquals("BIND_AUDIO", device.discovery.get(device.discovery.size() - 1).get("type").getAsString());
        // the device's Online reply saves its sn just after the seat's link is marked up
        waitFor("bound sn saved", () -> device.sn.equals(App.audioGuid));
    }

    @Test
    public void lostLinkReconnectsOfflineStaysDownAndNetworkChangeShows() throws Exception {
        launchBound();
        // Commands are counted first, so the reconnect shows up as a new command after the link
        // comes back.
        int logins = device.commands.size();
        device.closeLink();
        waitFor("disconnected", () -> stateText().equals("状态：已断开声音源"));
        // the screen is on: the link comes back by itself
        waitFor("reconnected", () -> stateText().startsWith("状态：已配对-") && device.commands.size() > logins);

        // goOffline keeps the link down: the state stays disconnected and the Tcp client is no
        // longer initialised.
        device.goOffline();
        waitFor("offline", () -> stateText().equals("状态：已断开声音源"));
        assertFalse(AudioDeviceTcp.getInstance().isInit);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected active network, sent as a connectivity broadcast, makes App.checkNetwork
        // change the IP from a non-empty value to "" and notify the screen, which empties
        // lbLocalIP.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("network changed", () -> stateText().equals("状态：网络已变更"));
        assertEquals("本机IP：", text(R.id.lbLocalIP));
        assertFalse(App.isNetworkConnected);
    }
}
