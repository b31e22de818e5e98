/*
 * Maps known application ids to enum constants and checks for updates. getLatestVersion reads the
 * first line of a version URL on a background thread and passes it to a callback. versionState
 * compares that string with the running version to give OLDER, LATEST or UNKNOWN. getType resolves
 * an id string to its constant and falls back to UNKNOWN_APP.
 */
package cc.calraria.asensetek.SpectrumGenius.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public enum APP implements APPVersion {
    SGM_PLUS("com.asensetek.sgm.plus.android"),
    SGE_PLUS("com.asensetek.sge.plus.android"),
    SGAL_PLUS("com.asensetek.sgal.plus.android"),
    SGM("cc.calraria.asensetek.SpectrumGenius"),
    SGE("cc.calraria.asensetek.SpectrumGeniusEssence"),
    SGAL("cc.calraria.asensetek.SpectrumGeniusAgricultureLighting"),
    LN("com.asensetek.lightingnavigator.android"),
    UNKNOWN_APP("");

    private final static String TAG = APP.class.getSimpleName();
    /**
     * getType matches this id exactly; UNKNOWN_APP holds the empty string, so an empty id resolves
     * to it.
     */
    private String appId;

    private APP(String appId) {
        this.appId = appId;
    }

    /**
     * Returns at once. The callback runs on the new thread, not the caller's, and receives the
     * first response line, null if the body is empty, or an empty string if anything fails before
     * delivery.
     */
    @Override
    public void getLatestVersion(final String versionUrl, final APPVersionCallBack currentVersionCallBack) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before the callback runs, so an exception thrown by the callback itself does
                // not cause a second call with an empty string.
                boolean delivered = false;
                try {
                    URL url = new URL(versionUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(6000);

                    BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String latestVersion = in.readLine();
                    delivered = true;
                    currentVersionCallBack.latestVersionCallBack(latestVersion);
                    in.close();
                } catch (Exception e) {
                    // An empty string here makes versionState return UNKNOWN, because parsing the
                    // empty segment throws.
                    if (!delivered) currentVersionCallBack.latestVersionCallBack("");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * A null argument throws from split, which sits outside the try, instead of giving UNKNOWN.
     * For "1.2.3" against "1.3", segment 1 gives 2 < 3 and so OLDER.
     */
    @Override
    public int versionState(String currentVersion, String latestVersion) {
        // Compared segment by segment, a missing segment counting as 0, so "1.10" is newer than
        // "1.9" and "1.2.0" equals "1.2".
        String[] currentSegments = currentVersion.split("\\.");
        String[] latestSegments = latestVersion.split("\\.");

        try {
            for (int i = 0; i < Math.max(currentSegments.length, latestSegments.length); i++) {
                int current = i < currentSegments.length ? Integer.parseInt(currentSegments[i]) : 0;
                int latest = i < latestSegments.length ? Integer.parseInt(latestSegments[i]) : 0;
                // Equal or newer current versions both count as LATEST; an empty or non-numeric
                // segment, or one beyond int range, gives UNKNOWN.
                if (current < latest) {
                    return OLDER;
                } else if (current > latest) {
                    return LATEST;
                }
            }
            return LATEST;
        } catch (Exception e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Linear scan in declaration order; a null or unmatched id gives UNKNOWN_APP.
     */
    public static APP getType(String appId) {
        APP type = UNKNOWN_APP;
        for (APP app : APP.values()) {
            if (app.getAppId().equals(appId)) {
                type = app;
                break;
            }
        }
        return type;
    }
}
