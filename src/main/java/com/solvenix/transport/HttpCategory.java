/*
 * Categories that HttpHandlerFactory passes to each HttpHandler it builds.
 */
package com.solvenix.transport;

public enum HttpCategory {
    ACCOUNT,
    LICENSE,
    LOG_DATA,
    MILEAGE_DATA,
    METRIC_DATA,
}
