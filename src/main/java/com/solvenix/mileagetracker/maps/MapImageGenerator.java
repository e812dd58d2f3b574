/*
 * Builds a static map picture that covers a set of locations, then draws markers and routes on it.
 * Callers first widen the bounds with adjustBounds or adjustBoundsForPath, then set the size and
 * the cache key, and then call createImage. createImage works out the center and zoom and either
 * reuses a suitable image from the app cache directory or fetches one through MapHttpClient. A
 * fetched image is saved with a binary .info description of how it was made, and a mutable copy of
 * the image is wrapped in a Canvas. The draw methods project lat/lng onto that canvas through the
 * shared projector, zoom and map size, and they only log until the canvas exists. The result is
 * read back with getBitMapData or getJpeg.
 */
package com.solvenix.mileagetracker.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.TobeReviewed;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the state of one map: createImage fixes the bounds, size, center, zoom,
 * projector, image bytes and canvas, and every draw call then reads them.
 */
public class MapImageGenerator {
    /**
     * Margins in pixels are passed in the order top, bot, left, right both to the zoom calculation
     * and to the bounds check of cached images, so fetched and reused images obey the same
     * margins.
     */
    private static final int top = 80;
    private static final int right = 40;
    private static final int left = 40;
    private static final int bot = 20;
    private Bitmap bitMapData; // this is the bitmap that map stuff is written on.
    private final String subImageDirectory;
    private final Context context;
    /**
     * Grows with each adjustBounds call, and createImage needs at least one point in it.
     */
    private final MapLatLngBounds mapBounds = new MapLatLngBounds();
    /**
     * Size of the image that is requested and drawn on. setDimensions and setDimensionsScaleTo
     * change it.
     */
    private int mapWidth = 600; // in pixels
    private int mapHeight = 300; // in pixels
    /**
     * Set in readOrFetchPlainFile, and replaced by the cached zoom when a suitable cached file is
     * used.
     */
    private int zoom;
    private float outerLineWidthPx;
    private float innerLineWidthPx;
    private int iconSizePx;
    /**
     * Written into each info file by writeInfo, and set only through setAppVersion.
     */
    private int appVersion;
    private MapLatLng center;
    /**
     * Rebuilt from center in readOrFetchPlainFile and again in createCanvas. Every projection from
     * lat/lng to pixels goes through it.
     */
    private MercatorProjection projector;
    /**
     * Undecorated bytes from the cache or the network. Markers are drawn on a mutable copy, so
     * these stay as loaded.
     */
    private byte[] unmarkedJpegImage;
    /**
     * Non-null only after createCanvas succeeds, and every public draw method checks it first.
     */
    private Canvas mapCanvas;
    /**
     * Forms the cache file names map_data_<key>.png and map_data_<key>.info. When the key is
     * empty, getPath returns null and no file is read or written by name.
     */
    private String cacheKey;
    /**
     * The view size before scaling, read only by the testing getters.
     */
    private int viewWidth;
    private int viewHeight;
    private float imageScale = 1.0f; // the scale difference between the view size and the image size
    /**
     * These constants switch on writing fetched images, reading the named cache file and searching
     * the directory for any suitable file, and all three are on.
     */
    private static final boolean saveCache = true;
    private static final boolean useCache = true;
    private static final boolean useSuitableFile = true;
    private static final String FILE_PREFIX = "map_data_";
    private static final String INFO_EXTENSION = ".info";
    private static final String INDEX_MAP_FILE = "index.dat";

    /**
     * Describes a cached map image: the app version, creation date, zoom, size and center.
     * Used to decide whether a cached file is suitable for the current request.
     */
    private static class MapInfo {
        /**
         * writeInfo(File) sets this to the current time, while the index form writes whatever
         * value it already holds.
         */
        private long createDate;
        private int appVersion;

        private int zoom;
        private int width;
        private int height;

        private double centerLat;
        private double centerLng;
        /**
         * Cache file name without extension. It exists only in the index record form, not in a
         * single .info file.
         */
        private String fileKey;

        /**
         * Reads the single-file layout: int version, long date, int zoom, width and height, then
         * double lat and lng. It returns false when the file is missing or any read throws, so a
         * short or bad file counts as no info, though fields read before the failure stay set.
         */
        private boolean readInfo(File info) {
            if (info.exists()) {
                BinaryInputStream in = null;
                try {
                    in = new BinaryInputStream(info);
                    appVersion = in.readInt();
                    createDate = in.readLong();

                    zoom = in.readInt();
                    width = in.readInt();
                    height = in.readInt();

                    centerLat = in.readDouble();
                    centerLng = in.readDouble();
                    return true;
                } catch (Exception e) {
                    Syslog.e(e);
                } finally {
                    if (in != null) {
                        in.closeNoException();
                    }
                }
            }
            return false;
        }

        /**
         * Writes the layout that readInfo(File) expects, after first stamping createDate with the
         * current time. On failure the stream is closed quietly and the exception is rethrown, so
         * the caller can delete the partial file.
         */
        private void writeInfo(File info) throws IOException {
            BinaryOutputStream out = new BinaryOutputStream(info);
            try {
                createDate = System.currentTimeMillis();
                out.writeInt(appVersion);
                out.writeLong(createDate);
                out.writeInt(zoom);
                out.writeInt(width);
                out.writeInt(height);
                out.writeDouble(centerLat);
                out.writeDouble(centerLng);
                out.close();
            } catch (Exception e) {
                out.closeNoException();
                throw e;
            }
        }

        /**
         * Index record form: the same fields as the .info file followed by fileKey as a string, so
         * records can be read back to back from one stream.
         */
        private void readInfo(BinaryInputStream in) throws IOException {
            appVersion = in.readInt();
            createDate = in.readLong();

            zoom = in.readInt();
            width = in.readInt();
            height = in.readInt();

            centerLat = in.readDouble();
            centerLng = in.readDouble();
            fileKey = in.readString();
        }

        /**
         * Mirror of readInfo(BinaryInputStream). The field order must match it exactly, or every
         * later record in the index is misread.
         */
        private void writeInfo(BinaryOutputStream out) throws IOException {
            out.writeInt(appVersion);
            out.writeLong(createDate);
            out.writeInt(zoom);
            out.writeInt(width);
            out.writeInt(height);
            out.writeDouble(centerLat);
            out.writeDouble(centerLng);
            out.writeString(fileKey);
        }

        /**
         * The checks run cheapest first. Zoom and pixel size must match exactly. Then the cached
         * center must fall in the middle third of the requested image. Last, the bounds the cached
         * image covers, less the same margins, must contain the requested bounds.
         */
        private boolean isSuitable(MapImageGenerator target) {
            if (target.zoom != zoom) {
                return false; // the zoom is different
            }
            if (target.mapWidth != width) {
                return false;
            }
            if (target.mapHeight != height) {
                return false;
            }
            // the cached center must lie in the middle third of the requested image
            MapPoint origin = target.projector.getCanvasPosition(centerLat, centerLng, zoom, width, height);
            // Example for a 600x300 request: the cached center's x must lie from 200 to 400 and
            // its y from 100 to 200. It is measured with the requester's projector and the cached
            // zoom and size.
            if (origin.x < target.mapWidth / 3.0) {
                return false;
            }
            if (origin.x > target.mapWidth * 2 / 3.0) {
                return false;
            }
            if (origin.y < target.mapHeight / 3.0) {
                return false;
            }
            if (origin.y > target.mapHeight * 2 / 3.0) {
                return false;
            }
            // Projecting from the cached center gives the area the cached image really shows,
            // which may be offset from the request.
            MercatorProjection fileProjection = new MercatorProjection(centerLat, centerLng);
            MapLatLngBounds fileBounds = fileProjection.getBounds(zoom, width, height, top, bot, left, right);
            return (fileBounds.contains(target.mapBounds));
        }
    }

    /**
     * The default line widths of 3 and 1 and the icon size of 15 are converted with
     * AndroidLayoutUtil for this context. The setters can replace them with pixel values.
     */
    public MapImageGenerator(Context context, String subImageDirectory) {
        this.subImageDirectory = subImageDirectory;
        this.context = context;
        this.outerLineWidthPx = AndroidLayoutUtil.toFloatDips(context, 3);
        this.innerLineWidthPx = AndroidLayoutUtil.toFloatDips(context, 1);
        this.iconSizePx = AndroidLayoutUtil.toDips(context, 15); // default icon size
    }

    /**
     * Dimensions of output image, and canvas
     */
    public void setDimensions(int width, int height) {
        // View and image sizes are equal here, so the scale is 1 and stored icon positions need no
        // conversion.
        this.mapWidth = width;
        this.mapHeight = height;
        this.viewWidth = width;
        this.viewHeight = height;
        this.imageScale = 1.0f;
    }

    /**
     * Keeps the view size and scales the image so that its larger side is the given size.
     */
    public void setDimensionsScaleTo(int width, int height, int size) {
        // Example: width 1080, height 720 and size 600 give imageScale 600/1080 ≈ 0.556, so
        // mapWidth is 600 and mapHeight is 400 after the int casts truncate the fractions. When
        // width equals height, the height branch gives the same scale.
        this.viewWidth = width;
        this.viewHeight = height;

        if (width > height) {
            imageScale = ((float) size) / width;
        } else {
            imageScale = ((float) size) / height;
        }

        mapWidth = (int) ((float) width * imageScale);
        mapHeight = (int) ((float) height * imageScale);
    }

    @FutureImplementation
    public void adjustBounds(double lat, double lng) {
        this.mapBounds.adjustBounds(lat, lng);
    }

    /**
     * Loads a cached map image or fetches a new one, once the bounds have location data.
     */
    public boolean createImage() {
        // Without an earlier adjustBounds call there is no center or zoom to compute, so nothing
        // is fetched and false is returned.
        if (mapBounds.hasLocationData()) {
            return readOrFetchPlainFile();
        } else {
            Syslog.fix("mapBounds has no location data - must be called at least once - with something that has lat/lng using adjustBounds");
            return false;
        }
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Computes center and zoom from the bounds, then uses a suitable cached image or fetches
     * and caches a new one, and creates the canvas from it.
     */
    private boolean readOrFetchPlainFile() {
        // Order matters: the projector must exist before the cache checks, because isSuitable
        // projects the cached center with it.
        this.center = mapBounds.computeCenter();
        this.projector = new MercatorProjection(center);
        // Zoom depends on the current mapWidth and mapHeight, so setDimensions or
        // setDimensionsScaleTo must be called before createImage.
        this.zoom = mapBounds.calculateZoomFromBounds(mapWidth, mapHeight, top, bot, left, right);
        // Cleared so that hasImage reports only data loaded by this call.
        this.unmarkedJpegImage = null;

        // check for an existing image file that matches. This may find files with different requests
        if (useCache) {
            try {
                // first take a quick look by name for an exact match
                MapInfo file = getMapInfoFile();
                // The file named for the cache key is read only if it still suits the current
                // bounds and size. Its bytes are loaded, but the directory search below still runs
                // and may replace them.
                if (file != null && file.isSuitable(this)) {
                    // it is an exact match, load it
                    File imageFile = getImageFile();
                    BufferedFileInputStream in = new BufferedFileInputStream(imageFile);
                    // available() sets the buffer size and a single read fills it. A short read is
                    // logged and the data is kept.
                    this.unmarkedJpegImage = new byte[in.available()];
                    int read = in.read(unmarkedJpegImage);
                    if (read != unmarkedJpegImage.length) {
                        Syslog.e("there image data in the jpeg file was incomplete expected " + unmarkedJpegImage.length + " got " + read);
                    }
                    in.close();
                }

                // we may have more than one cache file, so search
                if (useSuitableFile) {
                    // When a file is found, its center and zoom have already replaced the computed
                    // ones, so createCanvas builds its projector from them.
                    File suitable = findSuitableImageFile();
                    if (suitable != null) {
                        BufferedFileInputStream in = new BufferedFileInputStream(suitable);
                        this.unmarkedJpegImage = new byte[in.available()];
                        int read = in.read(unmarkedJpegImage);
                        if (read != unmarkedJpegImage.length) {
                            Syslog.e("there image data in the jpeg file was incomplete expected " + unmarkedJpegImage.length + " got " + read);
                        }
                        in.close();
                        Syslog.d("Using cached image file=" + suitable);
                        // create the canvas from the cached data
                        return createCanvas();
                    }
                }
            } catch (Exception e) {
                // Any error while reading the cache falls through to a network fetch.
                Syslog.e(e);
                // keep going
            }
        }

        try {
            // The fetch uses the computed center, size and zoom. A null result means the fetch
            // failed, and the method then returns false.
            this.unmarkedJpegImage = new MapHttpClient(center.lat, center.lng, mapWidth, mapHeight, zoom).fetchImage();
            if (this.unmarkedJpegImage != null) {
                // save as a resource that we can reload later
                if (saveCache) {
                    // Null when no cache key is set. The image is then used but not saved.
                    File imageFile = getImageFile();
                    if (imageFile != null) {
                        try {
                            BinaryOutputStream out = new BinaryOutputStream(imageFile);
                            try {
                                out.write(unmarkedJpegImage);
                                out.close();
                            } catch (Exception e) {
                                out.closeNoException();
                                throw e;
                            }
                            Syslog.d("Saved cached image for " + imageFile.getName());

                            // helps to have information as to what is in the file
                            writeInfo();
                        } catch (Exception e) {
                            // remove partially written cache files
                            File infoFile = getInfoFile();
                            // Image and info are deleted together, so a later search never finds
                            // an info file without its image or an image with stale info. The
                            // fetched image is still drawn.
                            if (imageFile.exists()) {
                                if (!imageFile.delete()) {
                                    Syslog.e("cannot delete " + imageFile);
                                }
                            }
                            if (infoFile.exists()) {
                                if (!infoFile.delete()) {
                                    Syslog.d("cannot delete " + infoFile);
                                }
                            }
                        }
                    }
                }
                // Reached whether or not saving worked.
                return createCanvas();
            } else {
                Syslog.d("map fetch failed " + getDescription());
            }
        } catch (Exception e) {
            Syslog.e(e);
            // keep going
        }
        // False when the fetch fails, or when an exception is thrown while fetching, saving or
        // decoding.
        return false;
    }

    /**
     * Returns null when caching is off, no cache key is set, or the file is missing or unreadable.
     */
    private MapInfo getMapInfoFile() {
        if (!useCache) {
            return null;
        }
        File file = getInfoFile();
        if (file != null) {
            if (file.exists()) {
                MapInfo mapInfo = new MapInfo();
                if (mapInfo.readInfo(file)) {
                    return mapInfo;
                }
            }
        }
        return null;
    }

    private File getInfoFile() {
        return getPath(INFO_EXTENSION);
    }

    /**
     * Image and info share one base name and differ only in extension. findSuitableImageFile
     * relies on this when it swaps .info for .png.
     */
    private File getImageFile() {
        return getPath(".png");
    }

    /**
     * Records the values used to fetch the image just saved, so a later request can judge the file
     * with isSuitable.
     */
    private void writeInfo() throws IOException {
        MapInfo mapInfo = new MapInfo();
        mapInfo.appVersion = this.appVersion;
        mapInfo.centerLat = center.lat;
        mapInfo.centerLng = center.lng;
        mapInfo.width = mapWidth;
        mapInfo.height = mapHeight;
        mapInfo.zoom = zoom;
        mapInfo.writeInfo(getInfoFile());
    }

    /**
     * Used only in the log line for a failed fetch.
     */
    private String getDescription() {
        return cacheKey;
    }

    /**
     * Searches the cache directory for any image whose info suits the current request.
     * When one is found, its center and zoom are used.
     */
    private File findSuitableImageFile() {
        // Scans the .info files in directory listing order and returns the first suitable one
        // whose matching .png exists. Files that are unreadable or unsuitable are skipped.
        File dir = getImageCacheDirectory();
        if (dir.exists() && dir.isDirectory()) {
            for (File f : FileUtils.listFileOrEmpty(dir)) {
                if (f.exists()) {
                    if (f.toString().endsWith(INFO_EXTENSION)) {
                        MapInfo mapInfo = new MapInfo();
                        if (mapInfo.readInfo(f)) {
                            if (mapInfo.isSuitable(this)) {
                                String name = f.toString();
                                // Example: map_data_trip7.info becomes map_data_trip7.png once the
                                // 5-character extension is cut off.
                                File mapFile = new File(name.substring(0, name.length() - INFO_EXTENSION.length()) + ".png");
                                if (mapFile.exists()) {
                                    // use the values of the cached image
                                    center = new MapLatLng(mapInfo.centerLat, mapInfo.centerLng);
                                    zoom = mapInfo.zoom;
                                    return mapFile;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up a suitable image in the index, first by key, then among all entries.
     */
    @TobeReviewed
    private File findSuitableImage(Map<String, MapInfo> map, String key) {

        // if there is an exact match
        if (!StringUtil.isEmpty(key)) {
            // An empty key skips the direct lookup. A key missing from the map gives null here and
            // falls through to the scan.
            MapInfo mapInfo = map.get(key);
            if (mapInfo != null) {
                if (mapInfo.isSuitable(this)) {
                    File mapFile = new File(getImageCacheDirectory(), mapInfo.fileKey + ".png");
                    if (mapFile.exists()) {
                        return mapFile;
                    }
                }
            }
        }
        // for every image file in the map
        for (MapInfo mapInfo : map.values()) {
            if (mapInfo.isSuitable(this)) {
                File mapFile = new File(getImageCacheDirectory(), mapInfo.fileKey + ".png");
                if (mapFile.exists()) {
                    return mapFile;
                }
            }
        }
        return null;
    }

    /**
     * Opens the index file and reads the info files of the cache directory.
     */
    @TobeReviewed
    private void createBinaryIndex() {
        File index = new File(getImageCacheDirectory(), INDEX_MAP_FILE);
        BinaryOutputStream out = null;
        try {
            out = new BinaryOutputStream(index);
            File dir = getImageCacheDirectory();
            if (dir.exists() && dir.isDirectory()) {
                for (File f : FileUtils.listFileOrEmpty(dir)) {
                    if (f.exists()) {
                        if (f.toString().endsWith(INFO_EXTENSION)) {
                            MapInfo mapInfo = new MapInfo();
                            if (mapInfo.readInfo(f)) {
                                String name = f.getName();
                                // getName is used rather than the full path, so fileKey is a bare
                                // name: map_data_k.info gives map_data_k, which findSuitableImage
                                // joins with the directory and .png.
                                mapInfo.fileKey = name.substring(0, name.length() - INFO_EXTENSION.length());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            Syslog.e(e);
            // not fatal
        } finally {
            if (out != null) {
                out.closeNoException();
            }
        }
    }

    @TobeReviewed
    private Map<String, MapInfo> readBinaryIndex() {
        // Index layout: an int count followed by that many records in the
        // readInfo(BinaryInputStream) form.
        File index = new File(getImageCacheDirectory(), INDEX_MAP_FILE);
        BinaryInputStream in = null;
        Map<String, MapInfo> map = new HashMap<>();
        try {
            in = new BinaryInputStream(index);
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                MapInfo mapInfo = new MapInfo();
                mapInfo.readInfo(in);
                // Entries are keyed by fileKey, so a repeated key keeps the last record. An
                // IOException stops reading and returns the entries read so far.
                map.put(mapInfo.fileKey, mapInfo);
            }
        } catch (IOException e) {
            Syslog.e(e);
            // not fatal
        } finally {
            if (in != null) {
                in.closeNoException();
            }
        }
        return map;
    }

    @TobeReviewed
    private void writeBinaryIndex(Map<String, MapInfo> map) {
        File index = new File(getImageCacheDirectory(), INDEX_MAP_FILE);
        BinaryOutputStream out = null;

        try {
            out = new BinaryOutputStream(index);
            // The count is written first to match readBinaryIndex, and the records follow in the
            // map's iteration order.
            out.writeInt(map.size());
            for (MapInfo mapInfo : map.values()) {
                mapInfo.writeInfo(out);
            }
        } catch (IOException e) {
            Syslog.e(e);
            // not fatal
        } finally {
            if (out != null) {
                out.closeNoException();
            }
        }
    }

    public void setIconSizePx(int iconSizePx) {
        this.iconSizePx = iconSizePx;
    }

    public MercatorProjection getProjector() {
        return this.projector;
    }

    public float getImageScale() {
        return this.imageScale;
    }

    @FutureImplementation
    public void setAppVersion(int version) {
        this.appVersion = version;
    }

    /**
     * Builds <cache dir>/<subImageDirectory>/map_data_<cacheKey><extension>, or returns null when
     * the key is empty.
     */
    private File getPath(String extension) {
        if (StringUtil.isEmpty(cacheKey)) {
            return null; // we just don't cache if they don't provide a cache key
        }
        File imageDir = getImageCacheDirectory();
        String fileName = FILE_PREFIX + cacheKey + extension;
        return new File(imageDir, fileName);
    }

    private File getImageCacheDirectory() {
        // Lives under Context.getCacheDir, whose files the platform may remove when storage runs
        // low, so every cache read must allow for missing files.
        return new File(context.getCacheDir(), subImageDirectory);
    }

    /**
     * Creates a mutable bitmap and its canvas from the unmarked image, so that data can be drawn again.
     */
    private boolean createCanvas() {
        if (this.unmarkedJpegImage != null) {
            // Rebuilt here because findSuitableImageFile may have changed center after the first
            // projector was made.
            this.projector = new MercatorProjection(center);
            Bitmap bitmap = BitmapFactory.decodeByteArray(unmarkedJpegImage, 0, unmarkedJpegImage.length);
            // decodeByteArray returns an immutable bitmap by default, and a Canvas needs a mutable
            // one. A mutable copy is therefore kept as bitMapData and drawn on.
            this.bitMapData = bitmap.copy(bitmap.getConfig(), true);

            // Create a new canvas
            this.mapCanvas = new Canvas(bitMapData);
            Syslog.d("bitmap w=" + bitMapData.getWidth() + " h=" + bitMapData.getHeight() + " canvas w=" + mapCanvas.getWidth() + " h=" + mapCanvas.getHeight());

            // at this point, the image map (not a route) has been created, but no data has been drawn on it.
            return true;
        } else {
            Syslog.e("there was no data for image to be rendered");
            return false;
        }
    }

    /**
     * Each icon is scaled to an iconSizePx square and placed with its bottom center on the
     * projected point, like a pin. Example: a 45 px icon at point (300, 150) is drawn from (277.5,
     * 105). The icon's lat/lng bounds are also outlined.
     */
    public void drawMarkers(List<StaticMapIcon> icons) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }

        Paint p = new Paint();
        for (StaticMapIcon mapIcon : icons) {
            Bitmap bitmap = mapIcon.icon;
            // create a scaled version of bitMap
            bitmap = AndroidLayoutUtil.createScaledBitmap(bitmap, iconSizePx, iconSizePx, true);
            // Projects with mapWidth and mapHeight, the image size, not the view size.
            MapPoint point = projector.getCanvasPosition(mapIcon.lat, mapIcon.lng, zoom, this.mapWidth, this.mapHeight);
            float pointx = point.getX();
            float pointy = point.getY();
            float x = pointx - bitmap.getWidth() / 2.0f;
            float y = pointy - bitmap.getHeight();
            mapCanvas.drawBitmap(bitmap, x, y, p);
            // A bound of exactly 0.0 counts as unset, so any single zero bound skips the outline.
            if (mapIcon.getMaxLat() != 0.0 && mapIcon.getMaxLng() != 0.0 &&
                    mapIcon.getMinLat() != 0.0 && mapIcon.getMinLng() != 0.0) {
                drawPathData(mapIcon);
            }
        }
    }

    /**
     * Same placement as drawMarkers, except that each icon is first turned gray by toGrayScale and
     * only then scaled.
     */
    public void drawMarkersGrayScale(List<StaticMapIcon> icons) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }

        Paint p = new Paint();
        for (StaticMapIcon mapIcon : icons) {
            Bitmap bitmap = toGrayScale(mapIcon.icon);
            // create a scaled version of bitMap
            bitmap = AndroidLayoutUtil.createScaledBitmap(bitmap, iconSizePx, iconSizePx, true);
            MapPoint point = projector.getCanvasPosition(mapIcon.lat, mapIcon.lng, zoom, this.mapWidth, this.mapHeight);
            float pointx = point.getX();
            float pointy = point.getY();
            float x = pointx - bitmap.getWidth() / 2.0f;
            float y = pointy - bitmap.getHeight();
            mapCanvas.drawBitmap(bitmap, x, y, p);
            if (mapIcon.getMaxLat() != 0.0 && mapIcon.getMaxLng() != 0.0 &&
                    mapIcon.getMinLat() != 0.0 && mapIcon.getMinLng() != 0.0) {
                drawPathData(mapIcon);
            }
        }
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap through a color matrix with saturation 0, which
     * turns each pixel gray and leaves alpha as it was. The source bitmap is not changed.
     */
    private Bitmap toGrayScale(Bitmap mBitmap) {
        final int height = mBitmap.getHeight();

        final Bitmap mutableBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
                height,
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(mutableBitmap);
        final Paint paint = new Paint();

        paint.setColor(Color.GREEN);

        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

        paint.setColorFilter(filter);
        canvas.drawBitmap(mBitmap, 0, 0, paint);

        return mutableBitmap;
    }

    /**
     * Draws the icons sized for the image scale and stores their positions in view coordinates.
     */
    @FutureImplementation
    public void drawMarkers(List<StaticMapIcon> icons, int size) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }

        Paint p = new Paint();
        // The size is converted with toFloatDips, divided by imageScale and truncated. Example: if
        // it converts to 30 and imageScale is 0.5, the icons are 60 px on the image.
        int rScale = (int) (AndroidLayoutUtil.toFloatDips(context, size) / imageScale);
        for (StaticMapIcon mapIcon : icons) {
            Bitmap bitmap = mapIcon.icon;

            // create a scaled version of bitMap
            bitmap = AndroidLayoutUtil.createScaledBitmap(bitmap, rScale, rScale, true);
            MapPoint point = projector.getCanvasPosition(mapIcon.lat, mapIcon.lng, zoom, this.mapWidth, this.mapHeight);
            float pointx = point.getX();
            float pointy = point.getY();
            float x = pointx - bitmap.getWidth() / 2.0f;
            float y = pointy - bitmap.getHeight();
            mapCanvas.drawBitmap(bitmap, x, y, p);

            // Dividing by imageScale maps the icon's top-left corner from image pixels back to
            // view pixels. For example, x 120 at scale 0.5 is stored as 240. This variant draws no
            // bounds outline.
            mapIcon.x = x / this.imageScale;
            mapIcon.y = y / this.imageScale;
        }
    }

    /**
     * Draws a route through the lat/lngs in list order.
     */
    public void drawPath(List<? extends MapLatLng> pathCoordinateList) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }
        // translate the lat/lngs into x/y
        int size = pathCoordinateList.size();
        // X and y go into parallel arrays in list order. An empty list gives an empty path, which
        // draws nothing.
        float[] coordinates1 = new float[size];
        float[] coordinates2 = new float[size];
        for (int i = 0; i < size; i++) {
            MapLatLng latLng = pathCoordinateList.get(i);
            MapPoint point = projector.getCanvasPosition(latLng.lat, latLng.lng, zoom, mapWidth, mapHeight);
            coordinates1[i] = point.getX();
            coordinates2[i] = point.getY();
        }

        // The wide translucent stroke is drawn first and the thin dashed white stroke goes over
        // it, so the route reads as a dashed line on a colored band. In the reverse order the band
        // would cover the dashes.
        Paint outer = createOuterRoutePaint();
        drawWithPaint(outer, size, coordinates1, coordinates2, true);

        Paint inner = createInnerRoutePaint();
        drawWithPaint(inner, size, coordinates1, coordinates2, true);
    }

    /**
     * Draws a route through the gps records in list order.
     */
    public void drawGpsPathData(List<GpsFileRecord> path) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }

        // translate the lat/lngs into x/y
        int size = path.size();
        float[] coordinates1 = new float[size];
        float[] coordinates2 = new float[size];
        // One MapPoint is reused for every record: the projector fills it, and its values are
        // copied out before the next call.
        MapPoint point = new MapPoint();
        for (int i = 0; i < size; i++) {
            GpsFileRecord gps = path.get(i);
            projector.getCanvasPosition(gps.lat, gps.lng, zoom, mapWidth, mapHeight, point);
            coordinates1[i] = point.getX();
            coordinates2[i] = point.getY();
        }

        Paint outer = createOuterRoutePaint();
        drawWithPaint(outer, size, coordinates1, coordinates2, true);

        Paint inner = createInnerRoutePaint();
        drawWithPaint(inner, size, coordinates1, coordinates2, true);
    }

    /**
     * Outlines the lat/lng bounds of the icon.
     */
    private void drawPathData(StaticMapIcon icon) {
        // Five points close the rectangle by returning to the first corner: (minLat,minLng),
        // (minLat,maxLng), (maxLat,maxLng), (maxLat,minLng), then (minLat,minLng) again. Smoothing
        // is off, so the edges stay straight.
        float[] coordinates1 = new float[5];
        float[] coordinates2 = new float[5];
        addDataPoint(coordinates1, coordinates2, 0, icon.getMinLat(), icon.getMinLng());
        addDataPoint(coordinates1, coordinates2, 1, icon.getMinLat(), icon.getMaxLng());
        addDataPoint(coordinates1, coordinates2, 2, icon.getMaxLat(), icon.getMaxLng());
        addDataPoint(coordinates1, coordinates2, 3, icon.getMaxLat(), icon.getMinLng());
        addDataPoint(coordinates1, coordinates2, 4, icon.getMinLat(), icon.getMinLng());
        Paint red = createPathForAddressBounds();
        drawWithPaint(red, 5, coordinates1, coordinates2, false);
    }

    private void addDataPoint(float[] coordinates1, float[] coordinates2, int index, double lat, double lng) {
        MapPoint point = projector.getCanvasPosition(lat, lng, zoom, mapWidth, mapHeight);
        coordinates1[index] = point.getX();
        coordinates2[index] = point.getY();
    }

    /**
     * Draws the points as a path, optionally smoothed with quadratic curves.
     */
    private void drawWithPaint(Paint p, int size, float[] coordinates1, float[] coordinates2, boolean smooth) {
        if (mapCanvas == null) {
            Syslog.fix("need to call createCanvas() before calling draw...");
            return;
        }

        // Point 0 starts the path. With smoothing, each later point except the last adds a
        // quadratic curve whose control is that point and whose end is the next point. The last
        // point, and every point when smoothing is off, adds a straight line. Example with 3
        // points: moveTo p0, quadTo(p1, p2), lineTo p2.
        Path path = new Path();
        for (int i = 0; i < size; i++) {
            float x = coordinates1[i];
            float y = coordinates2[i];
            if (i == 0)
                path.moveTo(x, y);
            else {
                if (smooth && i < size - 1) {
                    float midX = coordinates1[i];
                    float midY = coordinates2[i];
                    float x2 = coordinates1[i + 1];
                    float y2 = coordinates2[i + 1];
                    path.quadTo(midX, midY, x2, y2);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        mapCanvas.drawPath(path, p);
    }

    private Paint createPathForAddressBounds() {
        Paint p = createBasePaint();
        // Opaque red at width 1, with no dashes.
        p.setColor(0xffff0000);
        p.setStrokeWidth(1.0f);
        return p;
    }

    private Paint createOuterRoutePaint() {
        Paint p = createBasePaint();
        // The color string is ARGB, so the leading 99 gives about 60% opacity.
        int colorAlpha = Color.parseColor("#992D70dE");
        p.setColor(colorAlpha);
        p.setStrokeWidth(outerLineWidthPx);
        return p;
    }

    private Paint createInnerRoutePaint() {
        Paint p = createBasePaint();
        p.setColor(Color.parseColor("#ffffffff"));
        // Dash pattern of 4 units drawn and 12 left blank, starting at phase 0.
        final float[] intervals = new float[]{4.0f, 12.0f};
        PathEffect effect = new DashPathEffect(intervals, 0);
        p.setPathEffect(effect);
        p.setStrokeWidth(innerLineWidthPx);
        return p;
    }

    private Paint createBasePaint() {
        // Every route and outline paint starts from this stroke setup. Round joins and caps soften
        // corners and line ends.
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        return p;
    }

    /**
     * Each call grows the bounds to include the point. Center and zoom are computed from the
     * bounds only in createImage.
     */
    public void adjustBounds(MapLatLng latLng) {
        this.mapBounds.adjustBounds(latLng.lat, latLng.lng);
    }

    /**
     * Each point goes to the bounds' own MapLatLng overload.
     */
    public void adjustBoundsForPath(List<? extends MapLatLng> path) {
        for (MapLatLng latLng : path) {
            this.mapBounds.adjustBounds(latLng);
        }
    }

    @FutureImplementation
    public MapLatLng getMapCenter() {
        return center;
    }

    @TobeReviewed
    public int getMapZoom() {
        return zoom;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * Null until createCanvas succeeds, and then holds the markers and routes drawn so far.
     */
    public Bitmap getBitMapData() {
        return bitMapData;
    }

    @FutureImplementation
    public void setBitMapData(Bitmap bitMapData) {
        this.bitMapData = bitMapData;
    }

    /**
     * Compresses the decorated bitmap at JPEG quality 50. It returns null when there is no bitmap
     * or compression throws.
     */
    public byte[] getJpeg() {
        try {
            if (bitMapData != null) {
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                bitMapData.compress(Bitmap.CompressFormat.JPEG, 50, byteArray);
                byteArray.close();
                return byteArray.toByteArray();
            } else {
                Syslog.d("no image map or previous error for");
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
        return null;
    }

    /**
     * whether image data was loaded from the cache or fetched
     */
    public boolean hasImage() {
        // An empty array counts as no image.
        return unmarkedJpegImage != null && unmarkedJpegImage.length > 0;
    }

    /**
     * Read when each route paint is created, so a new width applies to paths drawn after the call.
     */
    public void setOuterLineWidthPx(float px) {
        this.outerLineWidthPx = px;
    }

    public void setInnerLineWidthPx(float px) {
        this.innerLineWidthPx = px;
    }

    @ForTesting
    public int getViewHeight() {
        return this.viewHeight;
    }

    @ForTesting
    public int getViewWidth() {
        return this.viewWidth;
    }
}
