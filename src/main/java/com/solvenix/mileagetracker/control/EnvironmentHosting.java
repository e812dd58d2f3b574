package com.solvenix.mileagetracker.control;

/**
 * Each constant pairs a display label with a base server URL. toString returns the label, so lists
 * of constants show it. Base URLs end in "/" because help paths are appended directly.
 */
public enum EnvironmentHosting {
    Production("Production", "https://customer.server.example/milesfortax1/"),
    Staging("Staging", "https://cert1.server.example/milesfortax1/"),
    StageHttp("Cert/NoHTTPs", "http://cert1.server.example/milesfortax1/"),
    Internal("Internal", "http://192.168.73.5/milesfortax1/"),
    Toshiba("Toshiba", "http://192.168.73.64:8080/MilesforTaxWebApp1/milesfortax/"),
    Local("Local", "http://10.0.2.2:8080/MilesforTaxWebApp1/milesfortax/"), // Mileage local tomcat instance
    MockTest("MockTest", "http://localhost:8080/MilesforTaxWebApp1/milesfortax/"), // Mileage local mocked web server instance
    ;

    /**
     * The one setting that points the app at this machine: a system property holding a base such as
     * "http://127.0.0.1:8765". When set, it replaces the scheme and host of the service and help URLs
     * here and of the Google web API URLs (see applyHostSetting); unset, all URLs stay as written.
     */
    public static final String HOST_SETTING = "milesfortax.host";

    private final String radioText;
    private final String server;
    private final String helpUrl;

    EnvironmentHosting(String radioText, String server) {
        // The help URL is always the server URL plus "help/".
        this(radioText, server, server + "help/");
    }

    EnvironmentHosting(String radioText, String server, String helpUrl) {
        this.radioText = radioText;
        this.server = server;
        this.helpUrl = helpUrl;
    }

    public String toString() {
        return radioText;
    }

    public String getRadioText() {
        return radioText;
    }

    public String getServer() {
        return applyHostSetting(server);
    }

    public String getServerUrl() {
        return applyHostSetting(server);
    }

    public String getHelpUrl() {
        return applyHostSetting(helpUrl);
    }

    /**
     * Returns the same value as getHelpUrl. Callers append a relative help page to it.
     */
    public String getHelpErrorUrl() {
        return applyHostSetting(helpUrl);
    }

    /**
     * With HOST_SETTING set to "http://127.0.0.1:8765", "https://maps.example/api/x?a=1" becomes
     * "http://127.0.0.1:8765/api/x?a=1"; with it unset the url is returned unchanged.
     */
    public static String applyHostSetting(String url) {
        String host = System.getProperty(HOST_SETTING);
        if (host == null || host.isEmpty()) {
            return url;
        }
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return host + (path < 0 ? "" : url.substring(path));
    }
}
