/*
 * Tests the network side without the UI. AudioDeviceTcp must frame device messages by line and
 * deliver each one to App.OnFormRemoteAudio. UdpAudioListener must hand incoming audio frames to
 * the callback once each and in order. AudioDeviceManager must answer discovery messages according
 * to their type and sn. Callbacks append to events while the test thread polls it, and stop shuts
 * both singletons down after each test, since they would otherwise carry their state into the next
 * one.
 */
package com.daltatro.localAudio;

import static com.daltatro.audiodevice.SeatTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltatro.audiodevice.App;
import com.daltatro.delegate.AudioIVREvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * Copy-on-write, so callback threads can append while waitFor reads size and contents.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        AudioDeviceTcp.getInstance().stop();
        AudioDeviceManager.getInstance().stop();
    }

    @Test
    public void tcpMessagesSplitAcrossReadsOrJoinedInOneAreEachHandled() throws Exception {
        // Records a status:info pair per callback and dtmf:key for keys, so the final list shows
        // each message's mapping.
        App.OnFormRemoteAudio = new AudioIVREvent() {
            public void callback(int status, String info) { events.add(status + ":" + info); }
            public void onBluetoothDtmf(String key) { events.add("dtmf:" + key); }
            public void onBluetoothVoice(byte[] data, int count) { }
        };
        // Port 0 picks a free loopback port. setAudioTcpAddr makes AudioDeviceTcp connect to it,
        // and accept waits for that connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            App.setAudioTcpAddr("SRC-9", "127.0.0.1", server.getLocalPort());
            Socket link = server.accept();
            OutputStream out = link.getOutputStream();
            // two messages in one read
            out.write("{\"Cmd\":\"OnCallMuted\",\"isMuted\":1}\n{\"Cmd\":\"OnAudioConn\",\"isConn\":0}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            waitFor("joined", () -> events.size() == 2);
            // a read that ends inside the second message: it is kept until the rest arrives
            out.write("{\"Cmd\":\"OnCallProgress\"}\n{\"Cmd\":\"OnDtmf\",".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(300);
            out.write("\"dtmf\":\"7\"}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            waitFor("split", () -> events.size() == 4);
            // a heartbeat reply read together with a message
            out.write("HeartBeat\n{\"Cmd\":\"OnCallConnected\"}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            waitFor("after heartbeat", () -> events.size() == 5);
            // Online keeps a usable port and guid, and an unparsable line changes nothing
            out.write("not json\n{\"Cmd\":\"Online\",\"guid\":\"SRC-9\",\"audioPort\":4321}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            waitFor("online", () -> App.audioRemotePort == 4321 && App.isTcpConnected);
            assertEquals("[7:1, 8:0, 3:, dtmf:7, 4:]", events.toString());
            assertEquals("SRC-9", App.audioGuid);
            link.close();
        }
    }

    @Test
    public void deviceAudioFramesAreHandedOnOnceEachInOrder() throws Exception {
        App.OnFormRemoteAudio = new AudioIVREvent() {
            public void callback(int status, String info) { }
            public void onBluetoothDtmf(String key) { }
            public void onBluetoothVoice(byte[] frame, int count) {
                try {
                    // The delay varies from 0 to 2 ms by frame, since every first byte sent is
                    // non-negative, so slow handling would expose reordering or loss.
                    Thread.sleep(frame[0] % 3); // playing a frame takes a moment
                } catch (InterruptedException e) {
                    return;
                }
                events.add(frame[0] + "");
            }
        };
        UdpAudioListener.getInstance().init();
        try (DatagramSocket device = new DatagramSocket()) {
            byte[] frame = new byte[320];
            DatagramPacket packet = new DatagramPacket(frame, 320, InetAddress.getByName("127.0.0.1"), App.audioRemoteListen);
            // frames sent before the listener's socket is open are lost
            waitFor("listening", () -> {
                frame[0] = 100;
                try {
                    device.send(packet);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return events.contains("100");
            });
            // The pause lets extra marker copies drain before clearing, so only the 60 numbered
            // frames remain.
            Thread.sleep(100);
            events.clear();
            StringBuilder sent = new StringBuilder();
            // The buffer is reused, but each send transmits its contents at that moment. sent
            // becomes "0, 1, …, 59", matching the list's bracketed toString.
            for (int n = 0; n < 60; n++) {
                frame[0] = (byte) n;
                device.send(packet);
                sent.append(sent.length() == 0 ? "" : ", ").append(n);
            }
            waitFor("frames", () -> events.size() >= 60);
            // The extra 100 ms lets any duplicate delivery show before the comparison.
            Thread.sleep(100);
            assertEquals("[" + sent + "]", events.toString());
        }
    }

    /**
     * Sends json to the broadcast listen port and returns the first reply worth keeping, or null
     * once a receive waits past the socket timeout. A REQUEST_AUDIO reply from that port is kept
     * only when the sent message was itself a REQUEST_AUDIO; any reply without a type field makes
     * the parse fail.
     */
    private JsonObject exchange(DatagramSocket peer, String json) throws Exception {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), App.audioBroadcastListen));
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                peer.receive(p);
                JsonObject reply = JsonParser.parseString(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"REQUEST_AUDIO".equals(reply.get("type").getAsString()) || p.getPort() != App.audioBroadcastListen
                        || json.contains("REQUEST_AUDIO")) return reply;
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void discoveryRepliesDependOnTypeAndSn() throws Exception {
        App.audioBroadcastAddr = "127.0.0.1";
        App.audioGuid = "SRC-7";
        App.isBroadcastSuccess = false;
        // The wait on App.isMainAtvInit shows the manager is listening before anything is sent.
        AudioDeviceManager.getInstance().init();
        waitFor("listening", () -> App.isMainAtvInit);
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
             ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Each receive waits at most 700 ms, which bounds every null result below.
            peer.setSoTimeout(700);
            // another seat asking everyone, or this seat by its id, gets RESPONSE_AUDIO; others get nothing
            JsonObject r = exchange(peer, "{\"type\":\"REQUEST_AUDIO\",\"sn\":\"\"}");
            assertEquals("RESPONSE_AUDIO", r.get("type").getAsString());
            assertEquals(App.deviceGuid, r.get("sn").getAsString());
            assertEquals(App.audioRemoteListen, r.getAsJsonObject("data").get("port").getAsInt());
            assertEquals("RESPONSE_AUDIO", exchange(peer, "{\"type\":\"REQUEST_AUDIO\",\"sn\":\"" + App.deviceGuid + "\"}").get("type").getAsString());
            assertNull(exchange(peer, "{\"type\":\"REQUEST_AUDIO\",\"sn\":\"OTHER\"}"));

            // an unknown source is listed only; the saved one is answered with BIND_AUDIO
            assertNull(exchange(peer, "{\"type\":\"RESPONSE_AUDIO\",\"sn\":\"SRC-8\",\"data\":{\"ip\":\"127.0.0.1\",\"port\":1}}"));
            assertEquals("127.0.0.1", App.audio_Devices.get("SRC-8"));
            assertEquals("BIND_AUDIO", exchange(peer, "{\"type\":\"RESPONSE_AUDIO\",\"sn\":\"SRC-7\",\"data\":{\"ip\":\"127.0.0.1\",\"port\":1}}").get("type").getAsString());

            // BIND_AUDIO is acknowledged and binds; after that an empty REQUEST_AUDIO is not answered
            JsonObject ack = exchange(peer, "{\"type\":\"BIND_AUDIO\",\"sn\":\"SEAT-2\",\"data\":{\"ip\":\"127.0.0.1\",\"port\":" + tcp.getLocalPort() + "}}");
            assertEquals("BIND_ACK", ack.get("type").getAsString());
            assertEquals("127.0.0.1", App.audioIpAddr);
            waitFor("linked", () -> AudioDeviceTcp.getInstance().isInit);
            assertTrue(App.isBroadcastSuccess);
            assertNull(exchange(peer, "{\"type\":\"REQUEST_AUDIO\",\"sn\":\"\"}"));
        }
    }
}
