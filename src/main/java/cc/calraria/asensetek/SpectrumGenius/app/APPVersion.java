package cc.calraria.asensetek.SpectrumGenius.app;

/**
 * Result codes for versionState: UNKNOWN -1, LATEST 0, OLDER 1.
 */
public interface APPVersion {
    int OLDER = 1;
    int LATEST = 0;
    int UNKNOWN = -1;

    void getLatestVersion(String versionUrl, APPVersionCallBack currentVersionCallBack);

    /**
     * check current app version state
     * @return -1 unknown, 0 newest version, 1 older version
     */
    int versionState(String currentVersion, String latestVersion);
}
