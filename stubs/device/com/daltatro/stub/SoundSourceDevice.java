/*
 * Stand-in for the sound-source device: the phone with a SIM that a seat binds to over the LAN.
 * That device is hardware this project can't have, so this plain Java class (no Android) plays its
 * side of the wire on 127.0.0.1 for the tests and the start:
 *  - UDP discovery on the seat's App.audioBroadcastPort: REQUEST_AUDIO (empty sn or its own) ->
 *    RESPONSE_AUDIO, BIND_AUDIO -> BIND_ACK with its TCP port; it answers the packet's source.
 *  - TCP, one JSON object a line: HeartBeat, Online, CallPhone, AcceptCall, TerminateCall, MuteCall,
 *    ConnectSCO, DisconnectSCO and SendDtmf from the seat; the far party's acts as methods.
 *  - UDP audio: while a call is connected, a 320-byte frame every 20 ms to the seat's audio
 *    address; the frames it receives are counted.
 */
package com.daltatro.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundSourceDevice implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    public final String sn;
    /** every JSON command the seat sent over TCP, in order */
    public final List<JsonObject> commands = Collections.synchronizedList(new ArrayList<>());
    /** every discovery packet the seat sent */
    public final List<JsonObject> discovery = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger framesReceived = new AtomicInteger();
    public final AtomicInteger framesSent = new AtomicInteger();
    public volatile boolean callConnected = false;

    private final DatagramSocket udpDiscovery;
    private final DatagramSocket udpAudio;
    private final ServerSocket tcpServer;
    private volatile Socket link;
    private volatile SocketAddress seatAudio;
    private volatile boolean running = true;

    public SoundSourceDevice(String sn, int broadcastPort) throws Exception {
        this.sn = sn;
        InetAddress host = InetAddress.getByName(HOST);
        udpDiscovery = new DatagramSocket(new InetSocketAddress(host, broadcastPort));
        udpAudio = new DatagramSocket(new InetSocketAddress(host, 0));
        tcpServer = new ServerSocket(0, 5, host);
        start(this::discoveryLoop);
        start(this::acceptLoop);
        start(this::audioReceiveLoop);
        start(this::audioSendLoop);
    }

    public int tcpPort() {
        return tcpServer.getLocalPort();
    }

    public int audioPort() {
        return udpAudio.getLocalPort();
    }

    private void start(Runnable loop) {
        Thread t = new Thread(loop, "device-" + sn);
        t.setDaemon(true);
        t.start();
    }

    private String address(String type) {
        return "{\"type\":\"" + type + "\",\"sn\":\"" + sn + "\",\"data\":{\"ip\":\"" + HOST + "\",\"port\":" + tcpPort() + "}}";
    }

    private void discoveryLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpDiscovery.receive(p);
                JsonObject msg = JsonParser.parseString(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
                discovery.add(msg);
                String type = msg.has("type") ? msg.get("type").getAsString() : "";
                String reqSn = msg.has("sn") ? msg.get("sn").getAsString() : "";
                String reply = null;
                if ("REQUEST_AUDIO".equals(type) && (reqSn.isEmpty() || reqSn.equals(sn))) {
                    reply = address("RESPONSE_AUDIO");
                } else if ("BIND_AUDIO".equals(type)) {
                    JsonObject data = msg.getAsJsonObject("data");
                    seatAudio = new InetSocketAddress(p.getAddress(), data.get("port").getAsInt());
                    reply = address("BIND_ACK");
                }
                if (reply != null) {
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    udpDiscovery.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = tcpServer.accept();
                link = s;
                start(() -> serve(s));
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("HeartBeat")) {
                    write(s, "HeartBeat");
                    continue;
                }
                JsonObject cmd = JsonParser.parseString(line).getAsJsonObject();
                commands.add(cmd);
                onCommand(s, cmd);
            }
        } catch (Exception e) {
            // link closed
        }
    }

    private void onCommand(Socket s, JsonObject cmd) {
        switch (cmd.get("Cmd").getAsString()) {
            case "Online":
                write(s, "{\"Cmd\":\"Online\",\"guid\":\"" + sn + "\",\"audioPort\":" + audioPort() + "}");
                break;
            case "CallPhone":
                write(s, "{\"Cmd\":\"OnCallDialing\",\"sim\":\"1\",\"number\":\"" + cmd.get("number").getAsString() + "\"}");
                write(s, "{\"Cmd\":\"OnCallProgress\"}");
                break;
            case "AcceptCall":
                answer();
                break;
            case "TerminateCall":
                if (callConnected) hangUp();
                else event("{\"Cmd\":\"OnCallCancel\"}");
                break;
            case "MuteCall":
                write(s, "{\"Cmd\":\"OnCallMuted\",\"isMuted\":" + (cmd.get("isMute").getAsBoolean() ? 1 : 0) + "}");
                break;
            case "ConnectSCO":
                write(s, "{\"Cmd\":\"OnAudioConn\",\"isConn\":1}");
                break;
            case "DisconnectSCO":
                write(s, "{\"Cmd\":\"OnAudioConn\",\"isConn\":0}");
                break;
            default: // SendDtmf and anything else: recorded only
                break;
        }
    }

    private synchronized void write(Socket s, String line) {
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            // link closed
        }
    }

    /** sends one line to the seat on the current link */
    public void event(String json) {
        Socket s = link;
        if (s != null) write(s, json);
    }

    // ------------------------------- the far party -------------------------------
    public void ring(String number) {
        event("{\"Cmd\":\"OnCallNew\",\"sim\":\"1\",\"number\":\"" + number + "\"}");
    }

    public void answer() {
        callConnected = true;
        event("{\"Cmd\":\"OnCallConnected\"}");
    }

    public void reject() {
        event("{\"Cmd\":\"OnCallReject\"}");
    }

    public void hangUp() {
        callConnected = false;
        event("{\"Cmd\":\"OnCallHangup\"}");
    }

    public void pressDtmf(String key) {
        event("{\"Cmd\":\"OnDtmf\",\"dtmf\":\"" + key + "\"}");
    }

    public void goOffline() {
        event("{\"Cmd\":\"Offline\"}");
    }

    /** drops the TCP link, as a device that goes away would */
    public void closeLink() throws Exception {
        Socket s = link;
        if (s != null) s.close();
    }

    // ------------------------------- audio -------------------------------
    private void audioReceiveLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpAudio.receive(p);
                seatAudio = p.getSocketAddress();
                framesReceived.incrementAndGet();
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void audioSendLoop() {
        byte[] frame = new byte[320];
        for (int i = 0; i < frame.length; i += 2) frame[i + 1] = (byte) (i % 64 - 32); // a plain saw tone
        while (running) {
            try {
                Thread.sleep(20);
                SocketAddress to = seatAudio;
                if (callConnected && to != null) {
                    udpAudio.send(new DatagramPacket(frame, frame.length, to));
                    framesSent.incrementAndGet();
                }
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws Exception {
        running = false;
        udpDiscovery.close();
        udpAudio.close();
        tcpServer.close();
        closeLink();
    }
}
