package com.ixmelor.sdk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one measurement round: fetches a work item, sends numbered UDP pings to each target,
 * collects replies until a deadline and posts per-target round-trip times. Any unexpected
 * exception reports the error and disables the scheduler, which stops future starts but not an
 * already scheduled run.
 */
class PopMeasurementTask implements Runnable {

    enum Protocol {
        UDP("rping/udp");

        private String token;

        Protocol(String token) {
            this.token = token;
        }

        static Protocol parse(String value) {
            for (Protocol p : values()) {
                // Matches on substring, so a value such as "rping/udp/1" is accepted; the version
                // after the second slash must parse and be at most 1, otherwise the value is
                // rejected.
                if (value.contains(p.token)) {
                    String []parts = value.split("/");
                    try {
                        if (parts.length != 3 || (Integer.parseInt(parts[2]) > 1)) {
                            return null;
                        }
                        return p;
                    } catch (NumberFormatException ne) {
                        // Invalid protocol/version field
                        return null;
                    }
                }
            }
            return null;
        }
    }

    private static final String TAG = PopMeasurementTask.class.getSimpleName();

    private final WorkScheduler scheduler;
    private final String userAgent;

    PopMeasurementTask(WorkScheduler scheduler, String ua) {
        this.scheduler = scheduler;
        this.userAgent = ua;
    }

    @Override
    public void run() {
        JSONObject req = new JSONObject();
        JSONObject targetResults = new JSONObject();
        Map<String, Long[]> responses = new HashMap<>();

        if (!haveMemory()) {
            // Return if device is low on memory
            return;
        }


        /*
         * Fetch next set of targets to ping.
         */
        JSONObject workJson = null;

        try {
            workJson = fetchWork();
            if (workJson == null) {
                // Update failed
                return;
            }

            String summary = workJson.getString("summary");
            if (!summary.equals("OK")) {
                return;
            }

            // Version
            req.put("romer-version", 1);

            // work id
            req.put("work-id", workJson.getString("work-id"));

            String rpingBody = workJson.getString("rping-body");

            // Targets. Initialize local data structure and request packets.
            JSONObject targetsJson = workJson.getJSONObject("targets");
            List<Target> targets = new ArrayList<>();
            // Targets beyond maxTargets are ignored; only accepted targets count toward the limit,
            // so skipped entries do not use it up.
            for (int i = 0; i < targetsJson.names().length() && (targets.size() < scheduler.maxTargets); i++) {
                String tName = targetsJson.names().getString(i);

                JSONObject tJson = targetsJson.getJSONObject(tName);
                int count = tJson.getInt("count");

                Protocol p = Protocol.parse(tJson.getString("protocol"));
                if (!(count > 0 && p == Protocol.UDP)) {
                    // Unsupported protocol or invalid ping count
                    continue;
                }

                targets.add(new Target(tName, tJson.getString("IPv4"), tJson.getInt("port"),
                        Protocol.parse(tJson.getString("protocol")), rpingBody, tJson.getInt("count")));
                // One slot per expected sequence number; a slot left null is reported as a
                // timeout.
                responses.put(tName, new Long[count]);
            }
            if (targets.size() == 0) {
                return;
            }

            String resultUrl = workJson.getString("result-url");


            /*
             * Request.
             */
            JSONObject rconnObj = new JSONObject();
            rconnObj.put("v", 1);
            rconnObj.put("t", "req");

            // Generate packets for the requested hosts, grouped by sequence number.
            List<List<DatagramPacket>> packets = new ArrayList<List<DatagramPacket>>();
            Map<String, String> addrToName = new HashMap<>();
            for (Target t : targets) {
                InetSocketAddress target = new InetSocketAddress(t.ipv4, t.port);
                // Replies are matched to targets by source address only, so two targets with the
                // same IPv4 share one name and the later one wins.
                addrToName.put(target.getAddress().getHostAddress(), t.name);

                // The same request object is reused for every packet; toString is taken per packet
                // so each payload captures the current body and sequence number.
                rconnObj.put("b", t.rpingBody);

                JSONObject pobj = new JSONObject();
                for (int i = 0; i < t.count; i++) {
                    rconnObj.put("s", i + 1);
                    pobj.put("rping", rconnObj);

                    byte[] data = pobj.toString().getBytes();
                    // Packets are grouped by sequence number so every target gets its first ping
                    // before any target gets its second.
                    if (packets.size() < (i + 1)) {
                        packets.add(new ArrayList<DatagramPacket>());
                    }

                    packets.get(i).add(new DatagramPacket(data, data.length, target));
                }
            }

            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(5000 /* ms */);
            int pSent = 0;
            long deadline, ts = System.nanoTime();
            // The deadline is a fixed offset from the start of sending, so packets that are slow
            // to send shorten the time left for replies.
            deadline = ts + 705032704; // nanos

            for (int i = 0; i < packets.size(); i++) {
                for (DatagramPacket p : packets.get(i)) {
                    try {
                        ds.send(p);
                        pSent++;
                    } catch (IOException ie) {
                        // packets that fail to send are skipped
                    }
                }
            }

            /*
             * Wait for responses until the deadline or until pSent packets have been
             * received. Record the time elapsed since sending started.
             */
            int pRecv = 0;
            while (System.nanoTime() < deadline) {
                // Stops once as many replies as sent packets have been counted; duplicate replies
                // also count, so this can end early.
                if (pRecv >= pSent) {
                    break;
                }

                byte[] buf = new byte[256];
                DatagramPacket rp = new DatagramPacket(buf, buf.length);
                try {
                    ds.receive(rp);
                } catch (IOException ie) {
                    // timeout or error
                }

                // A failed or timed-out receive leaves the address null; the loop then retries
                // until the deadline.
                if (rp.getAddress() == null) {
                    continue;
                }

                String targetName = addrToName.get(rp.getAddress().getHostAddress());
                JSONObject rconnRP;
                try {
                    // The whole 256-byte buffer is decoded, trailing zero bytes included, and a
                    // longer reply is truncated and fails to parse.
                    String resp = new String(rp.getData());
                    rconnRP = new JSONObject(resp);

                    // rping contents
                    int seq = rconnRP.getJSONObject("rping").getInt("s");
                    // A sequence number above the target's count throws an out-of-bounds
                    // exception, which is not caught here and ends the round through the outer
                    // handler.
                    if (seq <= 0 || null == targetName || responses.get(targetName) == null) {
                        continue;
                    }

                    // Elapsed time is measured from the start of sending, not from when this
                    // packet was sent, so later sequence numbers include the send time of earlier
                    // ones.
                    responses.get(targetName)[seq - 1] = System.nanoTime() - ts;
                    pRecv++;
                } catch (JSONException e) {
                    // Invalid packet response
                    continue;
                }

            }

            /*
             * Transform results for submission to server.
             */
            for (Map.Entry<String, Long[]> pairs : responses.entrySet()) {
                String key = pairs.getKey();
                Long[] values = pairs.getValue();

                JSONObject tResult = new JSONObject();
                JSONArray results = new JSONArray();

                DecimalFormat df = new DecimalFormat("#.###");
                df.setRoundingMode(RoundingMode.CEILING);
                for (int i = 0; i < values.length; i++) {
                    // Nanoseconds become milliseconds rounded up to three decimals, for example
                    // 12345678 ns gives "12.346".
                    if (values[i] == null || values[i] <= 0) {
                        results.put(i, "timeout");
                    } else {
                        results.put(i, df.format((double) values[i] / 1000000));
                    }
                }

                tResult.put("results", results);
                targetResults.put(key, tResult);
            }

            req.put("targets", targetResults);


            /*
             * Send results.
             */
            sendResults(req, resultUrl);

        } catch (Exception e) {
            ErrorReporter.instance().report(getClass(), e);
            scheduler.disable();
        }
    }

    private void sendResults(JSONObject results, String resultUrl) {
        HttpsURLConnection urlConnection = null;

        try {
            URL url = new URL(resultUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(results.toString().getBytes());
            os.close();
            // Completes the request; the response code is not acted upon.
            urlConnection.getResponseCode();
        } catch (IOException e) {
            // Unable to send work results
        } catch (Exception e) {
            ErrorReporter.instance().report(getClass(), e);
            scheduler.disable();
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Returns null when the request fails or the status is not 200 or 204.
     */
    private JSONObject fetchWork() {
        HttpsURLConnection urlConnection = null;
        JSONObject json = null;

        try {
            JSONObject req = new JSONObject();
            req.put("romer-version", 1);
            req.put("max-targets", scheduler.maxTargets);
            req.put("device-id", DeviceInfo.deviceId());

            JSONArray protocols = new JSONArray();
            for (Protocol p : Protocol.values()) {
                protocols.put(p.token + "/1");
            }
            req.put("supported-protocols", protocols);

            EndpointConfig.init();
            URL url = new URL(EndpointConfig.popWorkUrl());
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(req.toString().getBytes());
            os.close();
            int responseCode = urlConnection.getResponseCode();
            // A 204 reply has no body, so parsing it fails and is handled by the generic exception
            // branch.
            if (responseCode == 200 || responseCode == 204) {
                BufferedInputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
                json = new JSONObject(NetworkInfo.readStream(responseStream));
            }

        } catch (IOException e) {
            // Unable to fetch work
        } catch (Exception e) {
            ErrorReporter.instance().report(getClass(), e);
            scheduler.disable();
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        return json;
    }

    private boolean haveMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInMB = runtime.totalMemory() - runtime.freeMemory();
        final long maxHeapSizeInMB = runtime.maxMemory();
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        // Names say MB but all values are bytes; the ratio is unit-free. Measurement runs only
        // when more than a quarter of the maximum heap is free.
        return (((double) availHeapSizeInMB / maxHeapSizeInMB) > .25);
    }

    final class Target {

        final String name;
        final String ipv4;
        final int port;
        final int count;
        final Protocol protocol;
        final String rpingBody;

        Target(String name, String ipv4, int port, Protocol p, String rpingBody, int count) {
            this.name = name;
            this.ipv4 = ipv4;
            this.protocol = p;
            this.port = port;
            this.rpingBody = rpingBody;
            this.count = count;
        }
    }

}
