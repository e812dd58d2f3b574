/*
 * Writes a raw recorded GPS track in the .obd layout, runs it through GpsDataManager's
 * reduce-and-stage step and checks the resulting .gpz file: which samples survive, that its header
 * holds the distance of the full track, and that it keeps the source's modification time. A second
 * test round-trips samples straight through GpsDataCompressor, with uneven steps in position,
 * speed, time and accuracy. A third checks that a sample without a fix and a truncated final
 * record are dropped. All files are named from the single DRIVE name, so every test writes to the
 * same derived paths.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import com.solvenix.datatools.bio.BinaryGZIPInputStream;
import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.mileagetracker.data.tools.GpsDataCompressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GpsDataCompressionTest {

    private static final String DRIVE = "drive_20210308_161000_000.json";
    /**
     * Every sample's time is START plus its offset in seconds, and record() also writes START into
     * the file header.
     */
    private static final long START = 1615219800000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Accuracy is fixed at 5, so only samples a test changes afterwards differ in it.
     */
    private static GpsFileRecord sample(int second, double lat, double lng, float speedKm) {
        GpsFileRecord r = new GpsFileRecord();
        r.time = START + second * 1000L;
        r.lat = lat;
        r.lng = lng;
        r.gpsSpeedKm = speedKm;
        r.accuracy = 5;
        return r;
    }

    /** a drive standing still for 5 s, then 60 s east and 60 s north at 50 km/h, one sample a second */
    private static List<GpsFileRecord> drive() {
        // Indexes 0 to 4 stand still, 5 to 64 head east and 65 to 124 head north, 125 samples in
        // all. Sixty steps of 0.000185 degrees move -122.33 to -122.3189, the longitude the north
        // leg holds, so the corner is index 64.
        List<GpsFileRecord> track = new ArrayList<>();
        for (int s = 0; s < 5; s++) {
            track.add(sample(s, 47.6, -122.33, 0));
        }
        for (int s = 1; s <= 60; s++) {
            track.add(sample(4 + s, 47.6, -122.33 + s * 0.000185, 50));
        }
        for (int s = 1; s <= 60; s++) {
            track.add(sample(64 + s, 47.6 + s * 0.000125, -122.3189, 50));
        }
        return track;
    }

    /** the .obd form MileageRecorderTask writes while recording */
    private File record(List<GpsFileRecord> track) throws Exception {
        // The .obd path is derived from the drive file name, and mkdirs creates its directory
        // before the stream opens the file.
        File obd = GpsDataManager.createGpsObdFileFromDriveFile(context, DRIVE);
        obd.getParentFile().mkdirs();
        BinaryOutputStream out = new BinaryOutputStream(obd);
        // The header is a fixed byte tag, the start time and a string. Each sample after it takes
        // 28 bytes: time, latitude and longitude as normalized ints, four shorts and a float.
        out.write("IMDBHIST".getBytes());
        out.writeLong(START);
        out.writeString("gpsTask.manual");
        for (GpsFileRecord r : track) {
            out.writeLong(r.time);
            out.writeInt(GpsFileRecord.normalizeGpsReading(r.lat));
            out.writeInt(GpsFileRecord.normalizeGpsReading(r.lng));
            // Speed is stored in tenths of km/h, so 50 km/h is written as 500.
            out.writeShort((short) (r.gpsSpeedKm * 10));
            out.writeShort((short) r.accuracy);
            out.writeShort((short) 1800);
            out.writeShort((short) (r.gpsSpeedKm * 10));
            out.writeFloat(1234.5f);
        }
        out.close();
        return obd;
    }

    private List<GpsFileRecord> readBack() throws Exception {
        // An empty index record carrying only the file name is what readObdGpsFile is given to
        // locate this drive's data.
        DriveIndexRecord rec = DriveIndexRecord.createEmptyRecord();
        rec.setFileName(DRIVE);
        return GpsDataManager.readObdGpsFile(context, rec);
    }

    @Test
    public void recordedObdFileIsCompressedToGpzAndReadBack() throws Exception {
        List<GpsFileRecord> track = drive();
        File obd = record(track);
        GpsDataManager.reduceAndStageGpsFile(context, obd);

        File gpz = GpsDataManager.createReducedFileFromDriveFile(context, DRIVE);
        assertTrue(gpz.exists());
        // The staged file takes over the recording's modification time.
        assertEquals(obd.lastModified(), gpz.lastModified());
        // start, the corner and the end are kept, the standing and straight samples dropped
        List<GpsFileRecord> reduced = readBack();
        // Standing samples and the interior of each straight leg are dropped. The first sample,
        // the corner at index 64 and the last sample at index 124 remain.
        assertEquals(Arrays.asList(track.get(0), track.get(64), track.get(124)), reduced);
        // the header keeps the distance of the whole recorded track in meters
        GpsDataCompressor reader = new GpsDataCompressor();
        BinaryInputStream in = new BinaryGZIPInputStream(gpz);
        reader.readCompressedGpsData(in);
        in.close();
        // The header distance is computed from the full 125-sample track, not from the three kept
        // samples. Because both legs are straight, the reduced track's own distance agrees to
        // within 0.01.
        assertEquals(GpsDataCompressor.computeDistanceMeters(track), reader.getDistanceMeters(), 1e-6);
        assertEquals(GpsDataManager.getGpsDistance(track), GpsDataManager.getGpsDistance(reduced), 0.01);
    }

    @Test
    public void everySampleDecodesExactlyWhateverFrameItIsPackedIn() throws Exception {
        List<GpsFileRecord> track = Arrays.asList(
                sample(0, -33.868820, 151.209290, 42.5f),
                sample(1, -33.868900, 151.209100, 40.5f),   // small steps, slowing down
                sample(2, -33.869000, 151.208900, 70.0f),   // a speed jump a byte cannot hold
                sample(3, -33.869100, 151.208700, 71.5f),
                sample(45, -33.870000, 151.207000, 30.0f),  // a gap a short cannot hold
                sample(46, -33.870100, 151.206800, 12.5f),
                sample(200, -33.871000, 151.205000, 0));    // alone after another gap
        // Only this sample gets a different accuracy, 12 against 5, so a change of accuracy has to
        // be packed too.
        track.get(3).accuracy = 12;
        File gpz = GpsDataManager.createReducedFileFromDriveFile(context, DRIVE);
        // Writes straight to the .gpz path, skipping the .obd step, so only the compressor's own
        // encoding is exercised. The decoded list must equal the input sample for sample.
        GpsDataCompressor.writeGpsData(gpz, GpsDataCompressor.computeDistanceMeters(track), track);
        assertEquals(track, GpsDataCompressor.readCompressedGpsData(gpz));
    }

    @Test
    public void samplesWithoutAFixAndACutOffLastRecordAreLeftOut() throws Exception {
        // A sample at latitude and longitude 0 stands for a reading without a fix.
        GpsFileRecord noFix = sample(2, 0, 0, 0);
        List<GpsFileRecord> track = Arrays.asList(
                sample(0, 47.6, -122.33, 30), sample(1, 47.6001, -122.33, 30), noFix, sample(3, 47.6001, -122.3298, 30));
        File obd = record(track);
        // the recording stopped in the middle of writing a sample
        RandomAccessFile cut = new RandomAccessFile(obd, "rw");
        cut.seek(cut.length());
        cut.writeLong(START + 4000L);
        cut.writeShort(1);
        cut.close();
        GpsDataManager.reduceAndStageGpsFile(context, obd);
        // Only the sample without a fix and the partial record are missing; the other three come
        // back unchanged.
        assertEquals(Arrays.asList(track.get(0), track.get(1), track.get(3)), readBack());
    }
}
