/*
 * Builds a Static Maps request URL and downloads the rendered image as bytes. One constructor
 * fixes a center and zoom; the other supplies markers and leaves the view to fit them. In both
 * modes any markers present are added to the URL as colored pins. fetchImage assembles the URL,
 * opens an HttpURLConnection and hands the response stream to readStream, which collects it into
 * an exactly sized array. Every failure is logged and turns into a null result.
 */
package com.solvenix.mileagetracker.maps;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.EnvironmentHosting;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.TobeReviewed;
import com.solvenix.util.UserUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * used to fetch map images from google
 */
class MapHttpClient
    {
    private static final String API_KEY = "YOUR_API_KEY";
    private final int width;
    private final int height;
    private final boolean usesMapCenterAndZoom;
    /**
     * Starts empty, but the markers constructor and setMarkers keep the caller's list itself, so a
     * later addMarkers appends into that caller's list.
     */
    private List<MapMarker> markers = new ArrayList<>();
    private double centerLat;
    private double centerLng;
    private int zoom;

    public MapHttpClient(double lat, double lng, int widthInt, int heightInt, int mapZoom)
        {
        width=widthInt;
        height = heightInt;
        this.zoom=mapZoom;
        this.centerLat=lat;
        this.centerLng=lng;
        usesMapCenterAndZoom=true;
        }

    @TobeReviewed
    public MapHttpClient (int widthInt, int heightInt, List<MapMarker> marks)
        {
        width=widthInt;
        height = heightInt;
        markers = marks;
        usesMapCenterAndZoom=false;
        }

    /**
     * builds the static map url from either center and zoom or the markers and downloads the image
     * @return the image bytes, or null if the download failed
     */
    public byte[] fetchImage()
        {
        HttpURLConnection con = null;

        // The base address passes through EnvironmentHosting.applyHostSetting before the size and
        // key are appended.
        final String urlString = EnvironmentHosting.applyHostSetting("https://maps.googleapis.com/maps/api/staticmap?") +
                                 "&size=" + width + "x" + height +
                                 "&key=" + API_KEY;

        StringBuilder s = new StringBuilder(urlString);
        if ( usesMapCenterAndZoom) {
            s.append("&center=").append(UserUtil.fCords(centerLat)).append(",").append(UserUtil.fCords(centerLng)).append("&zoom=").append(zoom);
        } else if ( markers.isEmpty()) {
            Syslog.e("need either mapCenter and zoom or need markers - ");
        }
        for (MapMarker marker : markers)
            {
              // %7C is the URL-encoded pipe that separates the color style from each pin's
              // lat,lng, e.g. &markers=color:red%7C45.5,-73.6.
              s.append("&markers=color:").append(marker.color).append("%7C").append(marker.lat).append(",").append(marker.lng);
            }
        String url = s.toString();
        // the api key is kept out of the logs
        String loggedUrl = url.replace(API_KEY, "***");
        try
            {
            final URL imageUrl = new URL(url);
            con = (HttpURLConnection) imageUrl.openConnection();
            // Only the connect step is time-limited, to 3000 ms.
            con.setConnectTimeout(3000);
            con.addRequestProperty("Accept-Charset", "UTF8");
            con.addRequestProperty("User-Agent", "Mozilla/5.0; Firefox/3.6.13; mileageTracker;");
            con.addRequestProperty("Accept", "*/*");
            con.addRequestProperty("Referer", "maps-client.example");
            int responseCode;
            try
                {
                // getResponseCode sends the request; for error statuses getInputStream throws,
                // which lands in the catch block below.
                responseCode = con.getResponseCode();
                int length = con.getContentLength();
                Syslog.d("response responseCode=" + responseCode + " ContentLength=" + length + " url=" + loggedUrl);
                return readStream(length, con.getInputStream());
                }
            catch (IOException e)
                {
                int length = con.getContentLength();
                // HttpURLConnection raises FileNotFoundException for not-found statuses; connect
                // and timeout failures log the redacted URL, and any other IO error logs the body
                // of the error stream.
                if (e instanceof FileNotFoundException)
                    {
                    Syslog.e("file not found exception " + e);
                    }
                else if (e instanceof ConnectException || e instanceof SocketTimeoutException)
                    {
                    Syslog.e(e + " url=" + loggedUrl);
                    }
                else
                    {
                    Syslog.s(e);
                    Syslog.e(new String(readStream(length, con.getErrorStream())));
                    }
                }
            // Reached only after an IOException, so callers get null for every failed download.
            return null;
            }
        catch (Exception problem)
            {
            Syslog.e(problem);
            return null;
            }
        finally
            {
            // Disconnect runs on success and failure alike, releasing the connection.
            if (con != null)
                {
                con.disconnect();
                }
            }
        }

    /**
     * Reads one byte at a time into a 40 KB buffer that grows by 8 KB whenever it is full. It
     * stops at contentLength when that is non-negative, or at end of stream when it is -1. For a
     * 50000-byte image the buffer grows from 40960 to 49152 to 57344, and the result is trimmed to
     * exactly 50000 bytes.
     */
    private byte[] readStream(int contentLength, InputStream inputStream) throws IOException
        {
        byte[] buffer = new byte[1024 * 40];
        int count = 0;

        int b;
        while ((b = inputStream.read()) >= 0)
            {
            if (count >= buffer.length)
                {
                byte[] bufferTwo = new byte[buffer.length + 1024 * 8];
                System.arraycopy(buffer, 0, bufferTwo, 0, buffer.length);
                buffer = bufferTwo;
                }
            buffer[count++] = (byte) b;
            if (count >= contentLength && contentLength >= 0)
                {
                break;
                }
            }
        byte[] answer = new byte[count];
        System.arraycopy(buffer, 0, answer, 0, count);
        inputStream.close();
        return answer;
        }

    public void addMarkers(ArrayList<MapMarker> marks)
        {
        markers.addAll(marks);
        }

    @ForTesting
    public void setMarkers(List<MapMarker> marks)
        {
        markers=marks;
        }
    }
