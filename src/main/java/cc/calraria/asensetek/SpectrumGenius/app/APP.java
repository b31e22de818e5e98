package cc.calraria.asensetek.SpectrumGenius.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each constant carries an application package id; UNKNOWN_APP has an empty id and is the fallback
 * returned by getType.
 */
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
    private String appId;

    private APP(String appId) {
        this.appId = appId;
    }

    @Override
    public void getLatestVersion(final String versionUrl, final APPVersionCallBack currentVersionCallBack) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(versionUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is bounded at 6000 ms; no read timeout is set here.
                    httpURLConnection.setConnectTimeout(6000);

                    BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String latestVersion = in.readLine();
                    // A response with no lines gives null here, not the empty string used for
                    // failures.
                    currentVersionCallBack.latestVersionCallBack(latestVersion);
                    in.close();
                } catch (Exception e) {
                    currentVersionCallBack.latestVersionCallBack("");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public int versionState(String currentVersion, String latestVersion) {
        // Dots are stripped before comparing, so "1.10" becomes 110 and "1.9" becomes 19. Segment
        // widths matter, and "1.2.0" (120) outranks "1.10" (110) though neither is compared by
        // segment.
        currentVersion = currentVersion.replaceAll("\\.", "");
        latestVersion = latestVersion.replaceAll("\\.", "");

        try {
            int current = Integer.parseInt(currentVersion);
            int latest = Integer.parseInt(latestVersion);
            // Equal or newer current versions both count as LATEST; an empty or non-numeric
            // string, or one beyond int range, gives UNKNOWN.
            if (current < latest) {
                return OLDER;
            } else {
                return LATEST;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Linear scan by exact package id; a null or unmatched id yields UNKNOWN_APP.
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
