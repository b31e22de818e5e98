package cc.calraria.asensetek.SpectrumGenius;

/**
 * Build configuration values, reachable under the name "BuildValues" from source code.
 * <p/>
 * As example:
 * You can use "BuildValues.DEBUG" to check debug build and do what you want.
 */
public class BuildValues {

    /**
     * WEB_SERVER_HOST_NAME
     * Web 主機位址
     */
    public static final String WEB_SERVER_HOST_NAME = "";

    /**
     * API_SERVER_HOST_NAME
     * API 主機位址
     */
    public static final String API_SERVER_HOST_NAME = "";

    /**
     * DEBUG
     * 是否為 Debug 狀態
     */
    public static boolean DEBUG = false;

    /**
     * Holds only static values, so it is never instantiated.
     */
    private BuildValues() {
    }

}
