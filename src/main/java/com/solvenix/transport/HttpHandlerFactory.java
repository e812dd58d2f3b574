/*
 * Builds an HttpHandler for a category, sets its debug flag, and points it at the server of the
 * host environment read from ControlData at call time.
 */
package com.solvenix.transport;

import com.solvenix.mileagetracker.control.ControlData;

public class HttpHandlerFactory {

    public HttpHandler getHttpHandler(HttpCategory category, boolean debug) {
        HttpHandler httpHandler = new HttpHandler(category);
        httpHandler.setDebugEnabled(debug);
        httpHandler.setServiceHost(ControlData.getHostEnvironment().getServer());
        return httpHandler;
    }
}
