/*
 * Carries out one measurement run for PopScheduler. It records its start time for the scheduler
 * and skips the run when less than a quarter of the heap is free. Otherwise it asks a work server
 * for targets, pings the accepted UDP targets with JSON packets, and posts the round-trip times to
 * the result URL named in the work. Packets go out in rounds by sequence number, and each round
 * waits up to five seconds for replies, matched by source address and sequence. IO failures are
 * only logged, while other exceptions are reported and disable the scheduler.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PopMeasurementTask implements Runnable {
    private static final String TAG = PopMeasurementTask.class.getSimpleName();
    private final PopScheduler scheduler;
    private final String userAgent;

    PopMeasurementTask(PopScheduler scheduler, String userAgent) {
        this.scheduler = scheduler;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        JSONObject workResults = new JSONObject();
        JSONObject targetResults = new JSONObject();
        HashMap<String, Long[]> rawTargetResults = new HashMap();
        try {
            if (this.scheduler.sdk.appContext != null) {
                SharedPreferences prefs = this.scheduler.sdk.appContext.getSharedPreferences("com.ixmelor.popRTT", Context.MODE_PRIVATE);
                // Saved before any work is done, so PopScheduler.start can delay the next start
                // until a full interval after this run began.
                prefs.edit().putLong("NMHibernateStartTime", TimeSync.getTime(true)).apply();
            }
            // Free heap is the maximum minus the used heap (total minus free). With a 256 MB
            // maximum, 200 MB total and 40 MB free, 160 MB is used and 96 MB is left, which is
            // 0.375 of the maximum, so the run goes ahead. At 0.25 or below, the run ends doing
            // nothing more.
            long memoryLeft = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            boolean memoryAvailable = ((double) memoryLeft) / ((double) Runtime.getRuntime().maxMemory()) > 0.25d;
            if (memoryAvailable) {
                JSONObject work = fetchWork();
                if (work == null) {
                    return;
                }
                // Any summary other than "OK" ends the run. A missing key throws into the outer
                // catch and disables the scheduler.
                if (!work.getString("summary").equals("OK")) {
                    return;
                }
                workResults.put("romer-version", 1);
                workResults.put("work-id", work.getString("work-id"));
                String rpingBody = work.getString("rping-body");
                JSONObject targets = work.getJSONObject("targets");
                List<PingTarget> pingTargets = new ArrayList();
                // Stops once maxTargets targets are accepted. Rejected targets do not count toward
                // the limit. Order follows the names order of the JSON object, and an empty object
                // has no names.
                for (int i = 0; targets.names() != null && i < targets.names().length() && pingTargets.size() < this.scheduler.maxTargets; i++) {
                    String key = targets.names().getString(i);
                    JSONObject target = targets.getJSONObject(key);
                    int count = target.getInt("count");
                    Protocol protocol = Protocol.parse(target.getString("protocol"));
                    // Only UDP with a positive count is accepted, and parse returns null for other
                    // protocol strings. Each accepted target gets one result slot per ping, which
                    // stays null until a reply arrives.
                    if (count > 0 && protocol == Protocol.UDP) {
                        pingTargets.add(new PingTarget(key, target.getString("IPv4"), target.getInt("port"), Protocol.parse(target.getString("protocol")), rpingBody, target.getInt("count")));
                        Long[] pingDurations = new Long[count];
                        rawTargetResults.put(key, pingDurations);
                    } else {
                        new StringBuilder("Unsupported ping type: ").append(protocol).append(" or invalid ping count: ").append(count);
                    }
                }
                if (pingTargets.size() == 0) {
                    return;
                }
                String resultsUrl = work.getString("result-url");
                JSONObject rpingObj = new JSONObject();
                rpingObj.put("v", 1);
                rpingObj.put("t", "req");
                // The outer index is the sequence number minus one, so round j holds packet j+1 of
                // every target whose count exceeds j. Target A with count 3 and target B with
                // count 1 give the rounds [A1, B1], [A2] and [A3].
                List<List<DatagramPacket>> pingPackets = new ArrayList();
                HashMap<String, String> targetMap = new HashMap();
                for (PingTarget target : pingTargets) {
                    InetSocketAddress inetSock = new InetSocketAddress(target.host, target.port);
                    // Replies are matched by source address, so when two targets resolve to the
                    // same address, the later target's name is used.
                    targetMap.put(inetSock.getAddress().getHostAddress(), target.targetName);
                    // rpingObj is reused for every packet. Each packet's bytes are taken when
                    // toString runs, so later changes to s and b leave earlier packets unchanged.
                    // Under "rping", each packet holds v 1, t "req", the work's body as b and the
                    // sequence number as s.
                    rpingObj.put("b", target.rpingBody);
                    JSONObject container = new JSONObject();
                    for (int j = 0; j < target.count; j++) {
                        rpingObj.put("s", j + 1);
                        container.put("rping", rpingObj);
                        byte[] pkt = container.toString().getBytes();
                        if (pingPackets.size() < j + 1) {
                            pingPackets.add(new ArrayList());
                        }
                        pingPackets.get(j).add(new DatagramPacket(pkt, pkt.length, inetSock));
                    }
                    new StringBuilder("Added packets for target ").append(inetSock.getHostName()).append(".");
                }
                DatagramSocket socket = new DatagramSocket();
                // Each receive blocks for at most five seconds, so a silent round overruns its
                // deadline by no more than about that much.
                socket.setSoTimeout(5000);
                for (int i = 0; i < pingPackets.size(); i++) {
                    int sent = 0;
                    long start = System.nanoTime();
                    // The deadline is five seconds after the round starts, measured in
                    // nanoseconds.
                    long deadline = 5000000000L + start;
                    // Failed sends are not counted, so the round does not wait for replies that
                    // cannot come.
                    for (DatagramPacket pkt : pingPackets.get(i)) {
                        try {
                            socket.send(pkt);
                            sent++;
                        } catch (IOException e) {
                        }
                    }
                    new StringBuilder("Sent ").append(sent).append(" packets at once. Run: ").append(i + 1);
                    int received = 0;
                    // The round ends at the deadline or once one valid reply has arrived for each
                    // packet sent.
                    while (System.nanoTime() < deadline && received < sent) {
                        DatagramPacket datagramPacket = new DatagramPacket(new byte[256], 256);
                        try {
                            socket.receive(datagramPacket);
                        } catch (IOException e) {
                        }
                        // Durations are measured from the round's start, so they include the time
                        // taken to send every packet of the round.
                        long duration = System.nanoTime() - start;
                        // After a receive timeout the packet has no address, so it is skipped.
                        if (datagramPacket.getAddress() != null) {
                            String targetName = targetMap.get(datagramPacket.getAddress().getHostAddress());
                            try {
                                // A reply that is not JSON with rping.s is logged and ignored, and
                                // the round continues.
                                int sequence = new JSONObject(new String(datagramPacket.getData())).getJSONObject("rping").getInt("s");
                                // Only the first reply for each of the target's sequence numbers counts.
                                if (sequence <= 0 || targetName == null || rawTargetResults.get(targetName) == null
                                        || sequence > rawTargetResults.get(targetName).length || rawTargetResults.get(targetName)[sequence - 1] != null) {
                                    continue;
                                }
                                new StringBuilder("Received packet ").append(sequence).append(" for target ").append(targetName).append(" from ").append(datagramPacket.getAddress().getHostAddress());
                                rawTargetResults.get(targetName)[sequence - 1] = Long.valueOf(duration);
                                received++;
                            } catch (JSONException e) {
                                new StringBuilder("Invalid packet response. Exception ").append(e.getMessage());
                            }
                        }
                    }
                }
                socket.close();
                for (Map.Entry<String, Long[]> entry : rawTargetResults.entrySet()) {
                    String target = entry.getKey();
                    Long[] rawTargetResult = entry.getValue();
                    JSONObject resultObj = new JSONObject();
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < rawTargetResult.length; i++) {
                        // Missing or non-positive durations are reported as "timeout". Others are
                        // converted to milliseconds and rounded to three decimal places:
                        // 12,345,678 ns gives 12.345678 ms, which times 1000 rounds to 12346, so
                        // the result is 12.346.
                        if (rawTargetResult[i] == null || rawTargetResult[i].longValue() <= 0) {
                            results.put(i, "timeout");
                        } else {
                            results.put(i, Math.round((rawTargetResult[i].longValue() / 1.0E6d) * 1000.0d) / 1000.0d);
                        }
                    }
                    resultObj.put("results", results);
                    targetResults.put(target, resultObj);
                }
                // The posted body holds romer-version 1, the work-id and, under targets, each
                // target's results array.
                workResults.put("targets", targetResults);
                new StringBuilder("Sending work results:\n").append(workResults.toString());
                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(resultsUrl);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("User-Agent", this.userAgent);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(workResults.toString().getBytes());
                    out.close();
                    int responseCode = connection.getResponseCode();
                    // Both 200 and 204 count as delivered. Other codes are only logged, and the
                    // results are not kept.
                    if (responseCode != HttpsURLConnection.HTTP_OK && responseCode != HttpsURLConnection.HTTP_NO_CONTENT) {
                        new StringBuilder("Unknown error. Response code: ").append(responseCode).append(", msg: ").append(connection.getResponseMessage());
                    }
                } catch (IOException e) {
                    new StringBuilder("Unable to send work results: ").append(e.getMessage());
                } catch (Exception e) {
                    SdkManager.getInstance().reportError(getClass(), e);
                    this.scheduler.disable();
                }
                if (connection != null) {
                    connection.disconnect();
                    return;
                }
                return;
            }
        } catch (Exception e) {
            new StringBuilder("Encountered an exception while taking POP measurements: ").append(e.getMessage()).append(". Disabling module.");
            SdkManager.getInstance().reportError(getClass(), e);
            this.scheduler.disable();
        }
    }

    /**
     * Posts a work request and returns the parsed reply. Returns null on IO failure, on 204 (no
     * work, no body) or on a status other than 200/204. Other exceptions also return null, after
     * disabling the scheduler.
     */
    private JSONObject fetchWork() {
        HttpsURLConnection connection = null;
        JSONObject response = null;
        try {
            // The body carries one "path/1" string per Protocol, along with the configured
            // max-targets and the device id.
            JSONObject workRequest = new JSONObject();
            workRequest.put("romer-version", 1);
            workRequest.put("max-targets", this.scheduler.maxTargets);
            workRequest.put("device-id", DeviceInfo.getDeviceId());
            JSONArray protocols = new JSONArray();
            for (Protocol p : Protocol.values()) {
                protocols.put(p.path + "/1");
            }
            workRequest.put("supported-protocols", protocols);
            Environment.refresh();
            URL url = new URL(Environment.getPopWorkUrl());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", this.userAgent);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(workRequest.toString().getBytes());
            out.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
                response = new JSONObject(NetworkUtils.readStream(inStream));
            } else if (responseCode != HttpsURLConnection.HTTP_NO_CONTENT) {
                new StringBuilder("Unknown error. Response code: ").append(responseCode).append(", msg: ").append(connection.getResponseMessage());
            }
        } catch (IOException e) {
            new StringBuilder("Unable to fetch work: ").append(e.getMessage());
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
            this.scheduler.disable();
        }
        if (connection != null) {
            connection.disconnect();
        }
        return response;
    }

    /**
     * Supported ping protocols, each with the path used both in work requests and in target
     * protocol strings.
     */
    enum Protocol {
        UDP("rping/udp");
        
        private String path;

        private Protocol(String path) {
            this.path = path;
        }

        /**
         * The first protocol whose path occurs in the string decides the result. The string must
         * split on "/" into exactly three parts, with a numeric version of 1 or lower.
         * "rping/udp/1" and "rping/udp/0" give UDP. "rping/udp/2", "rping/udp" and "rping/udp/x"
         * give null, as does a string with no known path.
         */
        static Protocol parse(String path) {
            Protocol[] values = values();
            int length = values.length;
            int i = 0;
            while (i < length) {
                Protocol protocol = values[i];
                if (path.contains(protocol.path)) {
                    String[] protoVer = path.split("/");
                    if (protoVer.length == 3) {
                        try {
                            if (Integer.parseInt(protoVer[2]) <= 1) {
                                return protocol;
                            }
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                    return null;
                }
                i++;
            }
            return null;
        }
    }

    /**
     * One accepted target from the work: where to send, how many pings to send, and the body
     * placed in each packet.
     */
    final class PingTarget {
        final int count;
        final String host;
        final int port;
        final Protocol protocol;
        final String rpingBody;
        final String targetName;

        PingTarget(String targetName, String host, int port, Protocol protocol, String rpingBody, int count) {
            this.targetName = targetName;
            this.host = host;
            this.protocol = protocol;
            this.port = port;
            this.rpingBody = rpingBody;
            this.count = count;
        }
    }
}
