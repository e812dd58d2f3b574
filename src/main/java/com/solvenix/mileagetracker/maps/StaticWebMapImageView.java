/*
 * Shows a static map image for a center point and a list of markers. The image is fetched once,
 * after two things have both happened: the view has been measured and createMap() has been called.
 * The file name, center and markers must be set before then, because fetchMap() prefixes the file
 * name and the background work reads the center and markers. On a worker thread, the image bytes
 * are fetched through MapHttpClient and saved as a .png file plus a .info metadata file. The bytes
 * are then decoded into the view's bitmap.
 */
package com.solvenix.mileagetracker.maps;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundThread;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.ui.FutureImplementation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StaticWebMapImageView
    extends AppCompatImageView {
  private static final boolean useCache = false;
  /**
   * When true, every fetched image is written to the map storage directory along with its
   * metadata.
   */
  private static final boolean saveCache = true;

  /**
   * The fetch needs both flags set, so it starts from whichever of onMeasure() or createMap()
   * comes second.
   */
  private boolean measured;
  private boolean readyToFetchMap;

  /**
   * Limits each view instance to one fetch, which also means the THUMBNAIL_MAP prefix is added to
   * tripId only once.
   */
  private boolean fetchedImage = false;
  private final ArrayList<MapMarker> markers = new ArrayList<MapMarker>();

  private int mapWidth;
  private int mapHeight;
  private int appVersion;

  private MapLatLng center;
  private final MapLatLngBounds mapBounds = new MapLatLngBounds();

  /**
   * Written on the background thread and read by applyImage() in onPostExecute.
   */
  private byte[] data;
  private String tripId;
  private static final int zoom = 12;

  public static final String THUMBNAIL_MAP = "thumbnailmap_";

  /**
   * Shared by every instance so each view fills its parent.
   */
  private static final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  public StaticWebMapImageView(Context context) {
    this(context, null);
  }

  public StaticWebMapImageView(Context context, AttributeSet set) {
    super(context, set);
    setLayoutParams(layoutParams);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measured = true;
    if (readyToFetchMap)
      fetchMap();
  }

  public void createMap() {
    readyToFetchMap = true;
    if (measured)
      fetchMap();
  }

  private void fetchMap() {
    if (fetchedImage)
      return;
    fetchedImage = true;
    // This must run before getPath() is called, since both the cache read and the cache write use
    // the prefixed name.
    tripId = THUMBNAIL_MAP + tripId;
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // The width is capped at 640 and the aspect ratio kept. For example, 1280x720 gives scale 0.5,
    // so the map is 640x360.
    if (width > 640) {
      double scale = ((double)640) / width;
      mapWidth = (int)(width * scale);
      mapHeight = (int)(height * scale);
    }
    else {
      mapWidth = width;
      mapHeight = height;
    }

    // The network and file work stays off the UI thread, and the bitmap is applied only after that
    // work has finished.
    BackgroundThread thread = new BackgroundThread(getContext()) {
      @Override
      public void doInBackground() {
        readOrFetchPlainFile();
      }

      @Override
      public void onException(Exception e) {
        Syslog.e(e);
      }

      @Override
      public void onPostExecute() {
        applyImage();
      }
    };
    thread.start();
  }

  private void applyImage() {
    // If the fetch failed, data stays null and the current image is left unchanged.
    if (data != null) {
      setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
  }

  public void setImageFileName(String imageFileName) {
    this.tripId = imageFileName;
  }

  public void setMapCenter(double latitude, double longitude) {
    center = new MapLatLng(latitude, longitude);
  }

  private void readOrFetchPlainFile() {
    File file = getPath(".png");

    try {
      if (readInfo() && file.exists()) {
      }
    }
    catch(Exception e) {
      Syslog.s(e);
    }
    try {
      // The cached image is never used; the map is always fetched and then saved to the cache
      MapHttpClient mapHttpClient = new MapHttpClient(center.lat, center.lng, mapWidth, mapHeight, zoom);
      mapHttpClient.addMarkers(markers);
      data = mapHttpClient.fetchImage();

      // Only a successful fetch is saved. The .png is written first, then the .info that describes
      // it.
      if (data != null) {
        if (saveCache) {
          BinaryOutputStream outputStream = new BinaryOutputStream(file);
          outputStream.write(data);
          outputStream.close();
          writeInfo();
          Syslog.d("Saved cached image for " + tripId);
        }
      }
    }
    catch(Exception e) {
      Syslog.s(e);
    }
  }

  /**
   * The field order here must match the order in which readInfo() reads the fields back.
   */
  private void writeInfo()
    throws IOException {
    File path = getPath(".info");
    BinaryOutputStream os = new BinaryOutputStream(path);
    long time = System.currentTimeMillis();

    os.writeInt(appVersion);
    os.writeLong(time);
    os.writeInt(zoom);
    os.writeInt(mapWidth);
    os.writeInt(mapHeight);
    os.writeDouble(center.lat);
    os.writeDouble(center.lng);

    os.writeInt(markers.size());
    for (MapMarker marker : markers) {
      os.writeString(marker.color);
      os.writeString(marker.label);
      os.writeDouble(marker.lat);
      os.writeDouble(marker.lng);
    }

    os.close();
  }

  /**
   * Returns true only when an .info file exists and its zoom, size, center and marker coordinates
   * all exactly equal the current values. Marker colors and labels are read but not compared, and
   * a missing file gives false.
   */
  private boolean readInfo()
    throws IOException {
    File path = getPath(".info");

    if (path.exists()) {
      BinaryInputStream is = new BinaryInputStream(path);
      boolean valid = false;
      try {

      // app version and time stamp are not checked
      is.readInt();
      is.readLong();
      int zoom = is.readInt();
      int width = is.readInt();
      int height = is.readInt();
      double lat = is.readDouble();
      double lng = is.readDouble();

      // These are exact double comparisons, so the center must be stored with the very same values
      // to match.
      if (zoom == StaticWebMapImageView.zoom && lat == this.center.lat && lng == this.center.lng
          && width == mapWidth && height == mapHeight) {
        int count = is.readInt();
        if (count == markers.size()) {
          valid = true;
          for (int i = 0; i < count; i++) {
            MapMarker marker = markers.get(i);
            is.readString();
            is.readString();
            if (marker.lat != is.readDouble() || marker.lng != is.readDouble())
              valid = false;
          }
        }
      }
      }
      finally {
        is.close();
      }
      return valid;
    }
    return false;
  }

  @FutureImplementation
  public void setAppVersion(int appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * Files are named after the prefixed tripId inside the "static" map storage directory.
   */
  private File getPath(String suffix) {
    File storageDir = ControlData.getMapStorageDirectory("static");
    File path = new File(storageDir, tripId + suffix);
    return path;
  }

  @FutureImplementation
  public void addMarker(ArrayList<MapMarker> markers) {
    for (MapMarker marker : markers) {
      this.markers.add(marker);
      mapBounds.adjustBounds(marker);
    }
  }

  public void addMarker(String color, String label, double latitude, double longitude) {
    // The MapMarker constructor takes the label before the color, which is the reverse of this
    // method's parameter order.
    MapMarker marker = new MapMarker(label, color, latitude, longitude);
    mapBounds.adjustBounds(latitude, longitude);
    markers.add(marker);
  }

  public void setCenter(MapLatLng center) {
    this.center = center;
  }
}
