/*
 * Receives the version line APP.getLatestVersion reads, or an empty string on failure.
 */
package cc.calraria.asensetek.SpectrumGenius.app;

public interface APPVersionCallBack {
    void latestVersionCallBack(String version);
}
