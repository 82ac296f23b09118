package com.ixmelor.sdk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches ping work, sends UDP pings to each target, times the replies and posts the results to
 * the URL given by the work.
 */
class PopMeasurer implements Runnable {
    private static final String TAG = PopMeasurer.class.getSimpleName();

    private final PopScheduler scheduler;
    private final String userAgent;

    PopMeasurer(PopScheduler scheduler, String userAgent) {
        this.scheduler = scheduler;
        this.userAgent = userAgent;
    }

    @Override
    public void run() {
        JSONObject finalResponse = new JSONObject();
        JSONObject targetsResults = new JSONObject();

        // The map keeps track of the overall target and its 'count' results for each (length 'count')
        HashMap<String, Long[]> results = new HashMap<String, Long[]>();

        // Calculate the remaining memory and ensure that we don't use it all up
        Runtime runtime = Runtime.getRuntime();
        long usedMemInBytes = runtime.totalMemory() - runtime.freeMemory();
        long maxHeapSizeInBytes = runtime.maxMemory();
        // The run is skipped when 25% or less of the max heap is free. Example: max 256 MB with
        // 200 MB used gives 56/256 ≈ 0.22, so it is skipped.
        double freeHeapFraction = (double) (maxHeapSizeInBytes - usedMemInBytes) / maxHeapSizeInBytes;

        if (freeHeapFraction <= 0.25) {
            return;
        }

        try {
            // Get some work
            JSONObject work = fetchWork();
            if (work == null) {
                return;
            }

            // If some issue retrieving the work, just return
            String summary = work.getString("summary");
            if (!summary.equals("OK")) {
                return;
            }

            // Build and send the requests
            finalResponse.put("romer-version", 1);
            finalResponse.put("work-id", work.getString("work-id"));
            String body = work.getString("rping-body");
            JSONObject targets = work.getJSONObject("targets");
            List<PingTarget> targetsList = new ArrayList<PingTarget>();
            int targetCount;
            Protocol protocol;

            // Loop through the targets, but cap it at scheduler.maxTargets
            // An empty targets object has no names, so there is nothing to measure.
            for (int i = 0; targets.names() != null && i < targets.names().length() && targetsList.size() < scheduler.maxTargets; i++) {
                String key = targets.names().getString(i);
                JSONObject targetSpec = targets.getJSONObject(key);
                targetCount = targetSpec.getInt("count");
                // parse returns null for unknown protocols or versions above 1, so those targets
                // are skipped.
                protocol = Protocol.parse(targetSpec.getString("protocol"));

                // Only UDP targets with a positive ping count are measured
                if (targetCount > 0 && protocol == Protocol.UDP) {
                    targetsList.add(new PingTarget(key, targetSpec.getString("IPv4"), targetSpec.getInt("port"), protocol, body, targetCount));
                    // The array length equals count and is the upper bound for accepted sequence
                    // numbers.
                    results.put(key, new Long[targetCount]);
                }
            }

            if (targetsList.size() == 0) {
                return;
            }

            String url = work.getString("result-url");

            // Each ping packet looks like this:
            // {"rping": {"v": 1, "t": "req", "b": "<body>", "s": <seq#>}}
            // Then in the end you simply convert to String and getBytes()
            JSONObject req = new JSONObject();
            req.put("v", 1);
            req.put("t", "req");

            List<List<DatagramPacket>> packets = new ArrayList<List<DatagramPacket>>();

            InetSocketAddress address;
            HashMap<String, String> targetMap = new HashMap<String, String>();
            for (PingTarget target : targetsList) {
                address = new InetSocketAddress(target.address, target.port);
                // Replies are matched by source IP. Two targets with the same address map to the
                // last one added.
                targetMap.put(address.getAddress().getHostAddress(), target.name);
                req.put("b", target.body);

                JSONObject packet = new JSONObject();

                // Packets are grouped by sequence number, so sending interleaves targets. Example:
                // A with count 2 and B with count 3 give [A1,B1], [A2,B2], [B3].
                for (int i = 0; i < target.count; i++) {
                    req.put("s", i + 1);// attach the seq number...
                    packet.put("rping", req);
                    // req and packet are reused and changed on each pass, so the bytes must be
                    // taken inside the loop.
                    byte[] bytes = packet.toString().getBytes();

                    if (packets.size() < i + 1) {
                        packets.add(new ArrayList<DatagramPacket>());
                    }
                    packets.get(i).add(new DatagramPacket(bytes, bytes.length, address));
                }

            }

            // Now we can create the actual socket and send the packets
            DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(5000);
            // Every round-trip time is measured from this single start. Later packets therefore
            // include the time spent sending earlier ones.
            long startTime = System.nanoTime();
            int sentCount = 0;
            // One 5 s window covers both sending and receiving. A single receive can still block
            // up to the 5 s socket timeout past it.
            long sendTimeout = startTime + TimeUnit.SECONDS.toNanos(5);
            for (int i = 0; i < packets.size(); i++) {
                List<DatagramPacket> packetArray = packets.get(i);
                for (DatagramPacket packet : packetArray) {
                    try {
                        socket.send(packet);
                        sentCount++;
                    } catch (IOException e) {
                        // Packets that fail to send are skipped
                    }
                }
            }

            // Receive until the timeout or until every sent packet was answered
            int recvCount = 0;
            while (System.nanoTime() < sendTimeout && recvCount < sentCount) {
                // Recreate the buffer rather than reuse (DatagramPacket modifies the length)
                byte[] recvBuf = new byte[256];
                DatagramPacket reply = new DatagramPacket(recvBuf, recvBuf.length);

                try {
                    socket.receive(reply);
                } catch (IOException e) {
                    // Receive timeout; the loop condition decides whether to keep waiting
                }

                // After a receive timeout the packet has no address, so it is skipped.
                if (reply.getAddress() == null) {
                    continue; // Can't use this packet. It's null
                }

                String addr = reply.getAddress().getHostAddress();
                String targetName = targetMap.get(addr);

                try {
                    JSONObject replyJson = new JSONObject(new String(reply.getData()));
                    JSONObject rping = replyJson.getJSONObject("rping");
                    int seq = rping.getInt("s");

                    // Only count the first response with a valid sequence number from a known target
                    if (seq > 0 && targetName != null && results.get(targetName) != null && seq <= results.get(targetName).length && results.get(targetName)[seq - 1] == null) {
                        results.get(targetName)[seq - 1] = System.nanoTime() - startTime;
                        recvCount++;
                    }
                } catch (JSONException e) {
                    // Malformed responses are discarded
                }
            }
            socket.close();

            // Construct real result json from the results (calculate the duration)
            for (Map.Entry<String, Long[]> entry : results.entrySet()) {
                String key = entry.getKey();
                Long[] rttsNs = entry.getValue();
                JSONObject pairResult = new JSONObject();
                JSONArray pairResults = new JSONArray();

                // Perform the conversion from ns to ms
                final DecimalFormat msFormat = new DecimalFormat("#.###");
                msFormat.setRoundingMode(RoundingMode.CEILING);
                for (int i = 0; i < rttsNs.length; i++) {
                    // Sequence slots that never got a reply stay null and are reported as
                    // "timeout".
                    if (rttsNs[i] != null && rttsNs[i] > 0) {
                        pairResults.put(i, msFormat.format(rttsNs[i] / 1e6));
                    } else {
                        pairResults.put(i, "timeout");
                    }
                }

                pairResult.put("results", pairResults);
                targetsResults.put(key, pairResult);
            }


            finalResponse.put("targets", targetsResults);

            sendResults(url, finalResponse);

        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
            scheduler.disable();
        }
    }

    /**
     * Posts the measurement results to the results URL given by the work
     */
    private void sendResults(String resultsUrl, JSONObject data) {
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(resultsUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(data.toString().getBytes());
            out.close();

            int responseCode = connection.getResponseCode();

            // Other response codes are ignored. The results are not retried.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String respMessage = connection.getResponseMessage();
            }
        } catch (IOException ex) {
            // The results of this run are dropped
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
            scheduler.disable();
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Using the config info we can fetch the work for the target POP test
     */
    private JSONObject fetchWork() {
        HttpsURLConnection connection = null;

        JSONObject req = null;

        try {
            req = new JSONObject();
            req.put("romer-version", 1);
            req.put("max-targets", scheduler.maxTargets);
            req.put("device-id", DeviceInfo.getDeviceId());

            // Each protocol is defined with version 1 for the time-being
            JSONArray protocolArray = new JSONArray();
            for (Protocol p : Protocol.values()) {
                // Advertises "rping/udp/1" per protocol, matching the version limit that parse
                // enforces.
                protocolArray.put(p.path + "/1");
            }
            req.put("supported-protocols", protocolArray);
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
            scheduler.disable();
            return null;
        }

        JSONObject response = null;

        try {
            // Refreshed before the work URL is read.
            Environment.refresh();
            URL url = new URL(Environment.getPopWorkUrl());

            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(req.toString().getBytes());
            out.close();

            int responseCode = connection.getResponseCode();

            // No content means no work this time: there is no body to parse.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String respMessage = connection.getResponseMessage();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                response = new JSONObject(NetworkUtils.readStream(in));
            }
        } catch (IOException ex) {
            // No work is fetched this time
        } catch (Exception e) {
            SdkManager.getInstance().reportError(getClass(), e);
            scheduler.disable();
        }

        if (connection != null) {
            connection.disconnect();
        }

        return response;
    }

    enum Protocol {
        UDP("rping/udp");

        private String path; // Path without the version

        private Protocol(String s) {
            path = s;
        }

        /**
         * Accepts only strings that contain the path and split into exactly three '/' parts with a
         * version of at most 1. "rping/udp/1" gives UDP. "rping/udp/2" and "x/rping/udp/1" give
         * null. A non-numeric version gives null.
         */
        static Protocol parse(String str) {
            for (Protocol p : Protocol.values()) {
                if (str.contains(p.path)) {

                    String[] pathParts = str.split("/");

                    try {
                        // Ensure that the version specified isn't greater than the supported protocols
                        // Check size of 3 in case name or schema ever uses / as a delimiter
                        if (pathParts.length != 3 || Integer.parseInt(pathParts[2]) > 1) {
                            return null;
                        } else {
                            return p;
                        }
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Holder class for the ping targets
     */
    final class PingTarget {
        final String name;
        final String address;
        final Protocol protocol;
        final int port;
        final String body;
        final int count;

        PingTarget(String name, String address, int port, Protocol protocol, String body, int count) {
            this.name = name;
            this.address = address;
            this.protocol = protocol;
            this.port = port;
            this.body = body;
            this.count = count;
        }
    }
}
