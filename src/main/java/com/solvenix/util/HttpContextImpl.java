/*
 * Downloads the body of a URL over HttpURLConnection and returns it as bytes, or null on any
 * failure. fetchData opens the connection, sets a 5 second connect timeout and fixed request
 * headers, reads the status and length, then hands the input stream to HttpHandler.readStream.
 * Failures are only logged through Syslog and never rethrown. The connection is disconnected in
 * the finally block on every path, including the early returns.
 */
package com.solvenix.util;

import com.solvenix.log.Syslog;
import com.solvenix.transport.HttpHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

//*************************************************
//HttpContextImpl
//*************************************************
public class HttpContextImpl implements HttpContext {
    public HttpContextImpl() {
    }

    @Override
    public byte[] fetchData(String urlStg) {
        HttpURLConnection conn = null;
        try {
            int resultCode;
            byte[] data;
            String err;
            URL url = new URL(urlStg);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.addRequestProperty("Accept-Charset", "UTF8");
            conn.addRequestProperty("User-Agent", "Mozilla/5.0; Firefox/3.6.13; mileageTracker;");
            conn.addRequestProperty("Accept", "*/*");
            conn.addRequestProperty("referer", "mileage.example/");

            try {
                // getResponseCode sends the request. getInputStream then throws an IOException for
                // error statuses, or a FileNotFoundException for 404, and the inner catch sorts
                // these into separate log messages.
                resultCode = conn.getResponseCode();
                int len = conn.getContentLength();
                Syslog.d("response responseCode=" + resultCode + " ContentLength=" + len + " url=" + urlStg);
                data = HttpHandler.readStream(len, conn.getInputStream());
            } catch (IOException e) {
                resultCode = 400;
                int len = conn.getContentLength();
                if (e instanceof FileNotFoundException) {
                    Syslog.e("file not found exception " + e + " resultCode=" + resultCode);
                    return null;
                } else if ( e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    resultCode = 520;
                    Syslog.e(e + " resultCode=" + resultCode + " url=" + urlStg);
                    return null;
                } else {
                    Syslog.s(e);
                    // For other I/O failures the server's error body is read only so the cause
                    // shows up in the log; the method still returns null.
                    err = new String(HttpHandler.readStream(len, conn.getErrorStream()));
                    Syslog.e(err);
                    return null;
                }
            }

            return data;
        } catch (Exception e) {
            Syslog.e(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
