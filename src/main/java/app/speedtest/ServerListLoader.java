/*
 * Runs as a background thread that fetches speedtest.net's JSON server list, keeps up to the first
 * 20 entries keyed 0 upward, and sets latitude and longitude from the first entry. A failed
 * request, a status other than 200, an empty list or an exception partway through all lead to the
 * same result: everything is replaced with four fixed servers and default coordinates. Callers
 * start the thread, poll isFinished, and only then read the maps and coordinates through the
 * getters, which return the live maps themselves.
 */
package app.speedtest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListLoader extends Thread {
    /**
     * Keys run from 0 to count-1 with no gaps, and each key here has a details list under the same
     * key in serverDetails.
     */
    public HashMap<Integer, String> serverUrls = new HashMap<>();
    /**
     * Each list holds seven strings in the order lat, lon, name, country, cc, sponsor, host. The
     * lists come from Arrays.asList, so set works but add or remove throws
     * UnsupportedOperationException.
     */
    public HashMap<Integer, List<String>> serverDetails = new HashMap<>();
    public double latitude = 41.4036;
    public double longitude = -8.5297;
    /**
     * Set only at the end of run, after the maps hold either fetched or fallback entries. Poll it
     * before reading them; being volatile, it also makes those map writes visible to the poller.
     */
    public volatile boolean finished = false;

    public HashMap<Integer, String> getServerUrls() {
        return serverUrls;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public HashMap<Integer, List<String>> getServerDetails() {
        return serverDetails;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        boolean dynamicSuccess = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.speedtest.net/api/js/servers?engine=js");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            // With both timeouts at 4000 ms, an unreachable or stalled server ends the attempt and
            // falls back instead of blocking this thread indefinitely.
            conn.setConnectTimeout(4000); conn.setReadTimeout(4000);

            // Any other status skips parsing, so dynamicSuccess stays false and the fallback runs.
            if (conn.getResponseCode() == 200) {
                StringBuilder buffer = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    // readLine drops line breaks, which does not matter for JSON, since whitespace
                    // between tokens carries no meaning.
                    String line; while ((line = reader.readLine()) != null) buffer.append(line);
                }
                
                JSONArray array = new JSONArray(buffer.toString());
                // An empty array gives count 0, which skips the loop and leaves dynamicSuccess
                // false, so the fallback still runs.
                int count = Math.min(array.length(), 20);
                
                for (int i = 0; i < count; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // This throws if "url" is missing, which ends the loop. The fallback then replaces
                    // the entries already stored.
                    String uploadUrl = obj.getString("url");
                    // A missing field gets the default shown. A present value is kept as text even
                    // if it is not numeric.
                    String lat = obj.optString("lat", "41.12"); 
                    String lon = obj.optString("lon", "-8.61");
                    String name = obj.optString("name", "Local Server"); 
                    String country = obj.optString("country", "Portugal"); 
                    String cc = obj.optString("cc", "PT"); 
                    String sponsor = obj.optString("sponsor", "Fast");
                    
                    String host = obj.optString("host", "");
                    if(host.isEmpty() && uploadUrl.contains("://")) {
                        host = uploadUrl.substring(uploadUrl.indexOf("://")+3);
                        if(host.contains("/")) host = host.substring(0, host.indexOf("/"));
                    }

                    // Only index 0 sets the coordinates. Parsing is sequential, so if lat parses
                    // but lon does not, latitude changes while longitude keeps its previous value.
                    if (i == 0) { 
                        try { latitude = Double.parseDouble(lat); longitude = Double.parseDouble(lon); } 
                        catch (Exception ignored) {} 
                    }
                    List<String> details = Arrays.asList(lat, lon, name, country, cc, sponsor, host);
                    serverUrls.put(i, uploadUrl);
                    serverDetails.put(i, details);
                }
                // Reaching this line means every entry was stored without throwing, because an
                // exception jumps straight to the catch.
                if(count > 0) dynamicSuccess = true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        finally { if (conn != null) conn.disconnect(); }
        
        if (!dynamicSuccess) {
             // Entries and coordinates taken before a failure are dropped: only the fixed servers stay.
             serverUrls.clear(); serverDetails.clear(); latitude = 41.4036; longitude = -8.5297;
             addFallback(0, "http://speedtest-ga1.meo.pt:8080/speedtest/upload.php", "41.1239", "-8.6118", "Gaia / Porto", "Portugal", "PT", "MEO", "speedtest-ga1.meo.pt:8080");
             addFallback(1, "http://speedtest.cloudity.net:8080/speedtest/upload.php", "41.4117", "-8.5224", "Famalicão", "Portugal", "PT", "Cloudity", "speedtest.cloudity.net:8080");
             addFallback(2, "http://speedtest-boav.vodafone.pt:8080/speedtest/upload.php", "41.1497", "-8.6100", "Porto", "Portugal", "PT", "Vodafone", "speedtest-boav.vodafone.pt:8080");
             addFallback(3, "http://porto.speedtest.net.zon.pt:8080/speedtest/upload.php", "41.1497", "-8.6100", "Porto", "Portugal", "PT", "NOS", "porto.speedtest.net.zon.pt:8080");
        }
        finished = true;
    }
    
    /**
     * Stores an entry in the same seven-field layout as fetched entries, so readers treat both
     * sources alike. An existing id is overwritten.
     */
    private void addFallback(int id, String url, String lat, String lon, String city, String country, String cc, String sponsor, String host) {
        List<String> details = Arrays.asList(lat, lon, city, country, cc, sponsor, host);
        serverUrls.put(id, url);
        serverDetails.put(id, details);
    }
}
