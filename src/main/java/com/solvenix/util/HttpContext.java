/*
 * Fetches a URL and returns its response body as raw bytes.
 */
package com.solvenix.util;

public interface HttpContext {
    byte[] fetchData(String url);
}
