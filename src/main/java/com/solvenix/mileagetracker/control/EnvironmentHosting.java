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
        return server;
    }

    public String getServerUrl() {
        return server;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    /**
     * Returns the same value as getHelpUrl. Callers append a relative help page to it.
     */
    public String getHelpErrorUrl() {
        return helpUrl;
    }
}
