/*
 * Thins a recorded GPS track and saves it as a compact binary image that can be read back into
 * records. reduceData drops interior points that sit exactly on the last kept point, then runs up
 * to ten corridor passes. Each pass keeps a point only where the path strays more than a gate
 * distance from the line between the last kept point and the farthest point along it. That pass
 * state lives in instance fields that are rewritten on every call. The image is a header followed
 * by full records or runs of small deltas, and the file helpers wrap it in gzip, reading plain
 * bytes when a file is not gzip.
 */
package com.solvenix.mileagetracker.data.tools;

import android.content.Context;

import com.solvenix.datatools.bio.BinaryGZIPInputStream;
import com.solvenix.datatools.bio.BinaryGZIPOutputStream;
import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.GpsFileRecord;
import com.solvenix.ui.ForTesting;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipException;

public class GpsDataCompressor {
    public static final String PREFIX = "gps_";
    public static final String EXTENSION = ".gpz";
    private static final String CURRENT_DATA = "gpsdata/reduced";
    public static final String GPS_COMPRESS_MAGIC = "GPSIMAGE";
    /**
     * Earth radius in meters; it scales radian differences into meter offsets and the haversine
     * arc into a distance, and together with RadiusMiles it sets the meter-to-mile ratio.
     */
    public static final float RadiusMeters = 6373000.0F;
    /**
     * Earth radius in miles, used only as the numerator of that ratio: 1000 m becomes 1000 * 3961
     * / 6373000, about 0.62 miles.
     */
    public static final float RadiusMiles = 3961.0F;
    /**
     * Meters a point must lie from the reference, while pointing back against the corridor, before
     * it forces a capture; 30 m unless setMinBackTrackDistance changes it.
     */
    private double minBackTrackDistance = 30.0D;
    /**
     * Offset from reference to marked, giving the corridor's direction and length.
     * removeStationaryPointsInPath also uses it as scratch space, and each pass recomputes it
     * before use.
     */
    private final GpsDataCompressor.XYPoint corridorXY = new GpsDataCompressor.XYPoint();
    /**
     * Last point committed to the output of the current pass; every corridor is measured from
     * here.
     */
    private GpsFileRecord reference;
    /**
     * Candidate end of the corridor: the point that is committed next when a capture happens.
     */
    private GpsFileRecord marked;
    /**
     * Only ever assigned true, when a pass ends with as many points as it started with.
     */
    private boolean complete;
    /**
     * Distance stored in the header of the last image read by readCompressedGpsData.
     */
    private double distanceMeters;
    /**
     * Format version from the header of the last image read; 1 means all full records, and any
     * other value means framed records.
     */
    private int version;
    /**
     * When true, each reduction pass logs its input and output sizes.
     */
    private boolean verbose = true;

    public GpsDataCompressor() {
    }

    @ForTesting
    public double getDistanceMeters() {
        return this.distanceMeters;
    }

    public int getVersion() {
        return this.version;
    }

    public void setMinBackTrackDistance(double minBackTrackDistance) {
        this.minBackTrackDistance = minBackTrackDistance;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public List<GpsFileRecord> reduceData(List<GpsFileRecord> sourceData) {
        // Uses a 2 m gate.
        return this.reduceData(sourceData, 2.0D);
    }

    public List<GpsFileRecord> reduceData(List<GpsFileRecord> sourceData, double gateMeters) {
        // Miles of the raw input, kept only for the log line below.
        double dist1 = this.computeDistanceMiles(sourceData);
        List<GpsFileRecord> initial = this.removeStationaryPointsInPath(sourceData);
        List<GpsFileRecord> working = initial;
        // At most ten passes run. If all ten still shrink the list, the loop ends with cycle at 11
        // and complete is left as it was.
        int cycles = 10;
        int cycle = 1;

        // repeat the reduction until a pass removes nothing more
        while(cycle <= cycles) {
            int originalSize = working.size();
            working = this.reduceDataInternal(working, gateMeters);
            if (working.size() == originalSize) {
                this.complete = true;
                break;
            }

            // If a pass collapses to just two points while the stationary-filtered track had more
            // than ten, the whole reduction is discarded and that filtered track is returned
            // without touching complete.
            if (working.size() == 2 && initial.size() > 10) {
                Syslog.e("compression failed and reduced output to 2 samples");
                return initial;
            }

            ++cycle;
        }

        double reducedDistance = this.computeDistanceMiles(working);
        // Holds the percentage of the filtered input that survived the passes.
        int reducedMeters = StringUtil.asPercentage(working.size(), initial.size());
        Syslog.d("Reduced Gps gate=" + String.format(Locale.US, "%.1f", gateMeters) + " meters, cycles=" + cycle + " reduction: " + reducedMeters + "% initial=" + initial.size() + " dist=" + UserUtil.formatDistanceDebug(true, dist1) + ", reduced=" + working.size() + " dist=" + UserUtil.formatDistanceDebug(true, reducedDistance));
        return working;
    }

    /**
     * Runs one corridor pass. The first point is always kept and the last is always appended. In
     * between, a point inside the gate that only extends the corridor or drifts back a little is
     * dropped. A point outside the gate, or one that backtracks beyond minBackTrackDistance,
     * commits marked and becomes the new candidate. Inputs of one or two points come back
     * unchanged, and an empty input gives an empty list.
     */
    private List<GpsFileRecord> reduceDataInternal(List<GpsFileRecord> sourceData, double gateMeters) {
        List<GpsFileRecord> reduced = new ArrayList<>();
        if (sourceData.size() > 0) {
            this.reference = sourceData.get(0);
            reduced.add(this.reference);
            if (sourceData.size() > 1) {
                this.marked = sourceData.get(1);
                calculateRelativeData(this.reference, this.marked, this.corridorXY);
                if (sourceData.size() <= 2) {
                    reduced.add(this.marked);
                    return reduced;
                }

                int sourceSize = sourceData.size();
                // Tracks the farthest distance from reference seen in this corridor, starting at
                // the corridor's own length, so a new marked point must lie beyond every earlier
                // one.
                double minArea = this.corridorXY.distance;
                GpsDataCompressor.XYPoint trial = new GpsDataCompressor.XYPoint();

                for(int index = 2; index < sourceSize; ++index) {
                    GpsFileRecord current = sourceData.get(index);
                    calculateRelativeData(this.reference, current, trial);
                    // A point at zero distance coincides with the reference and is skipped without
                    // changing any state.
                    if (trial.distance != 0.0D) {
                        // deviation of the point from the corridor line, normalized by the corridor length
                        double area = calculateRelativeArea(this.corridorXY, trial);
                        // A zero-length corridor leaves the raw area. Its cross product with any
                        // point is also zero, so every point then falls inside the gate.
                        if (this.corridorXY.distance != 0.0D) {
                            area /= this.corridorXY.distance;
                        }

                        // Example with the default 2 m gate and corridor (100, 0): a point at
                        // (150, 1) is 1 m off the line, so it is inside, and at about 150 m it
                        // becomes the new marked point. A point at (50, 3) is 3 m off, so it is
                        // outside and triggers a capture.
                        if (area < gateMeters) {
                            // Moving marked farther out does not recompute the corridor direction;
                            // only the candidate end changes.
                            if (trial.distance > minArea) {
                                minArea = trial.distance;
                                this.marked = current;
                            } else if (this.backTrackedOverReference(trial)) {
                                this.captureData(reduced, current);
                                minArea = this.corridorXY.distance;
                            }
                        } else {
                            this.captureData(reduced, current);
                            minArea = this.corridorXY.distance;
                        }
                    }
                }

                // The last input point is kept whether or not it was ever marked; a marked point
                // that no capture committed is dropped.
                reduced.add(sourceData.get(sourceData.size() - 1));
            }

            if (this.verbose) {
                Syslog.d("Gps stepwise reduction gate=" + String.format(Locale.US, "%.1f", gateMeters) + " m, in= " + String.format(Locale.US, "%5d", sourceData.size()) + " out=" + String.format(Locale.US, "%5d", reduced.size()) + ", " + StringUtil.asPercentage(sourceData.size() - reduced.size(), sourceData.size()) + "%");
            }
        }

        return reduced;
    }

    /**
     * Keeps the first point, then each interior point whose distance from the last kept point is
     * nonzero, then the last point whenever there are at least two. For example A, A, B, B, C
     * gives A, B, C. Only exact repeats are removed, so a point a few centimeters away survives.
     */
    private List<GpsFileRecord> removeStationaryPointsInPath(List<GpsFileRecord> sourceData) {
        List<GpsFileRecord> compressed = new ArrayList<>();
        int sourceSize = sourceData.size();
        if (sourceSize > 0) {
            GpsFileRecord initial = sourceData.get(0);
            compressed.add(initial);

            for(int i = 1; i < sourceSize - 1; ++i) {
                GpsFileRecord current = sourceData.get(i);
                calculateRelativeData(initial, current, this.corridorXY);
                if (this.corridorXY.distance != 0.0D) {
                    compressed.add(current);
                    initial = current;
                }
            }

            if (sourceData.size() > 1) {
                compressed.add(sourceData.get(sourceSize - 1));
            }
        }

        return compressed;
    }

    /**
     * A negative dot product means the trial offset points more than 90 degrees away from the
     * corridor direction, that is, behind the reference. The distance test ignores small jitter
     * behind it.
     */
    private boolean backTrackedOverReference(GpsDataCompressor.XYPoint trial) {
        return this.corridorXY.ux * trial.ux + this.corridorXY.uy * trial.uy < 0.0D && trial.distance > this.minBackTrackDistance;
    }

    /**
     * Commits the candidate: marked is appended and becomes the new reference, then nextRef
     * becomes the candidate and the corridor is rebuilt between them. Reference must move before
     * marked is overwritten, or the committed point would be lost as the corridor's origin.
     */
    private void captureData(List<GpsFileRecord> reduced, GpsFileRecord nextRef) {
        reduced.add(this.marked);
        this.reference = this.marked;
        this.marked = nextRef;
        calculateRelativeData(this.reference, this.marked, this.corridorXY);
    }

    /**
     * Sums the great-circle length of each consecutive hop; lists with zero or one point give 0.
     */
    public static double computeDistanceMeters(List<GpsFileRecord> sourceData) {
        int size = sourceData.size();
        double dist = 0.0;
        if (size > 0) {
            GpsFileRecord previous = sourceData.get(0);
            GpsDataCompressor.XYPoint xy = new GpsDataCompressor.XYPoint();

            for(int i = 1; i < size; ++i) {
                GpsFileRecord current = sourceData.get(i);
                calculateRelativeData(previous, current, xy);
                dist += xy.distance;
                previous = current;
            }
        }

        return dist;
    }

    /**
     * Same total as computeDistanceMeters, converted through the ratio of the two radius
     * constants.
     */
    protected double computeDistanceMiles(List<GpsFileRecord> sourceData) {
        double distMeters = computeDistanceMeters(sourceData);
        return distMeters * RadiusMiles / RadiusMeters;
    }

    /**
     * Returns the absolute cross product of (trial - reference) with reference, which equals the
     * cross product of trial with reference. That is the parallelogram area, in square meters,
     * spanned by the two offsets from their common origin. Dividing by the corridor length, as
     * reduceDataInternal does, gives the trial point's perpendicular distance from the corridor
     * line.
     */
    protected static double calculateRelativeArea(GpsDataCompressor.XYPoint reference, GpsDataCompressor.XYPoint trial) {
        // The subtracted zeros stand for the origin, which is the shared reference point.
        double cp_xy = (trial.ux - reference.ux) * (reference.uy - 0.0) - (trial.uy - reference.uy) * (reference.ux - 0.0);
        if (cp_xy < 0.0) {
            cp_xy = -cp_xy;
        }

        return cp_xy;
    }

    // planar offsets in meters plus haversine great-circle distance
    protected static void calculateRelativeData(GpsFileRecord referenceFr, GpsFileRecord relativeFr, GpsDataCompressor.XYPoint relative) {
        // ux is the northward and uy the eastward component, each signed, so a point south or west
        // of the reference gives negative values.
        double lat1R = Math.toRadians(referenceFr.lat);
        double lng1R = Math.toRadians(referenceFr.lng);
        double lat2R = Math.toRadians(relativeFr.lat);
        double lng2R = Math.toRadians(relativeFr.lng);
        double latDifR = lat2R - lat1R;
        double lngDifR = lng2R - lng1R;
        // These are planar offsets in meters: the latitude and longitude differences in radians
        // times the radius, with the longitude difference scaled by the cosine of the mean
        // latitude. For example, 0.001 degrees of latitude is about 1.745e-5 rad, or about
        // 111 m.
        relative.ux = latDifR * RadiusMeters;
        relative.uy = lngDifR * RadiusMeters * Math.cos((lat1R + lat2R) / 2.0);
        double a = Math.sin(latDifR / 2.0) * Math.sin(latDifR / 2.0) + Math.cos(lat1R) * Math.cos(lat2R) * Math.sin(lngDifR / 2.0) * Math.sin(lngDifR / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        // The distance sums and the backtrack test use this arc length; for short hops it closely
        // matches the planar length from ux and uy.
        relative.distance = RadiusMeters * c;
    }

    /**
     * Parses an image in this order: 8 magic bytes compared without case, an int version, an int
     * count of reserved bytes that are read and discarded, the stored distance as a double, the
     * record count as an int, then the records. Version and distance are kept in fields. In
     * version 1 every record is full. Other versions use frames, each led by a type byte, read
     * until the record count is reached. A short magic read, a wrong magic or an unknown frame
     * type raises IOException.
     */
    public List<GpsFileRecord> readCompressedGpsData(BinaryInputStream bys) throws IOException {
        byte[] buff = new byte[8];
        if (bys.read(buff) != 8) {
            throw new IOException("expected bys for magic: GPSIMAGE");
        } else if (!StringUtil.equalsIgnoreCase(new String(buff), "GPSIMAGE")) {
            throw new IOException("expected bys for magic: GPSIMAGE got - " + new String(buff));
        } else {
            this.version = bys.readInt();
            int rsvd1 = bys.readInt();
            if (rsvd1 > 0) {
                byte[] rsvd2 = new byte[rsvd1];
                bys.read(rsvd2);
            }

            this.distanceMeters = bys.readDouble();
            short segmentCount = 0;
            List<GpsFileRecord> gpsData = new ArrayList<>();
            int count;
            if (this.version == 1) {
                count = bys.readInt();

                for(int i = 0; i < count; ++i) {
                    gpsData.add(this.readFullRecord(bys));
                }
            } else {
                count = bys.readInt();

                // A frame can hold many records, so the count is checked only between frames.
                while(gpsData.size() < count) {
                    int method = bys.readByte();
                    GpsFileRecord current;
                    int i;
                    if (method == 1) {
                        // full record followed by short deltas for time/position and byte deltas for speed/accuracy
                        segmentCount = bys.readShort();
                        long time = bys.readLong();
                        int lat = bys.readInt();
                        int lng = bys.readInt();
                        short speed = bys.readShort();
                        short accu = bys.readShort();
                        current = new GpsFileRecord();
                        current.time = time;
                        current.lat = GpsFileRecord.denormalizeGpsReading(lat);
                        current.lng = GpsFileRecord.denormalizeGpsReading(lng);
                        // Speed is stored in tenths, so a stored 523 decodes as 52.3; accuracy is
                        // stored as a whole number.
                        current.gpsSpeedKm = (float)speed / 10.0F;
                        current.accuracy = (float)accu;
                        gpsData.add(current);

                        for(i = 0; i < segmentCount; ++i) {
                            short dtime = bys.readShort();
                            short dlat = bys.readShort();
                            short dlng = bys.readShort();
                            byte dspeed = (byte)bys.readByte();
                            byte daccu = (byte)bys.readByte();
                            // Each delta is added to the running values, so every record is
                            // relative to the one before it, not to the frame's first record.
                            time += (long)dtime;
                            lat += (int)dlat;
                            lng += (int)dlng;
                            speed += (short)dspeed;
                            accu += (short)daccu;
                            current = new GpsFileRecord();
                            current.time = time;
                            current.lat = GpsFileRecord.denormalizeGpsReading(lat);
                            current.lng = GpsFileRecord.denormalizeGpsReading(lng);
                            current.gpsSpeedKm = (float)speed / 10.0F;
                            current.accuracy = (float)accu;
                            gpsData.add(current);
                        }
                    } else if (method == 2) {
                        // full record followed by short deltas for time/position and absolute speed/accuracy
                        segmentCount = bys.readShort();
                        long time = bys.readLong();
                        int lat = bys.readInt();
                        int lng = bys.readInt();
                        short speed = bys.readShort();
                        short accu = bys.readShort();
                        current = new GpsFileRecord();
                        current.time = time;
                        current.lat = GpsFileRecord.denormalizeGpsReading(lat);
                        current.lng = GpsFileRecord.denormalizeGpsReading(lng);
                        current.gpsSpeedKm = (float)speed / 10.0F;
                        current.accuracy = (float)accu;
                        gpsData.add(current);

                        for(i = 0; i < segmentCount; ++i) {
                            short dtime = bys.readShort();
                            short dlat = bys.readShort();
                            short dlng = bys.readShort();
                            short dspeed = bys.readShort();
                            short daccu = bys.readShort();
                            // As in type 1, time and position deltas chain from the previous
                            // record, not from the frame start.
                            time += (long)dtime;
                            lat += (int)dlat;
                            lng += (int)dlng;
                            current = new GpsFileRecord();
                            current.time = time;
                            current.lat = GpsFileRecord.denormalizeGpsReading(lat);
                            current.lng = GpsFileRecord.denormalizeGpsReading(lng);
                            current.gpsSpeedKm = (float)dspeed / 10.0F;
                            current.accuracy = (float)daccu;
                            gpsData.add(current);
                        }
                    } else if (method == 3) {
                        // Type 3 is one full record with no segment count.
                        gpsData.add(this.readFullRecord(bys));
                    } else {
                        // Type 4 carries a short count followed by that many full records; the
                        // writers in this class emit only types 1 to 3, but reading accepts type
                        // 4.
                        if (method != 4) {
                            throw new IOException("cannot deflate method " + method);
                        }

                        segmentCount = bys.readShort();

                        for(i = 0; i < segmentCount; ++i) {
                            gpsData.add(this.readFullRecord(bys));
                        }
                    }
                }
            }

            return gpsData;
        }
    }

    /**
     * Reads the 20-byte full layout written by writeFullRecord: 8-byte time, int latitude, int
     * longitude, short speed in tenths, and short accuracy.
     */
    private GpsFileRecord readFullRecord(BinaryInputStream bys) throws IOException {
        GpsFileRecord current = new GpsFileRecord();
        current.time = bys.readLong();
        current.lat = GpsFileRecord.denormalizeGpsReading(bys.readInt());
        current.lng = GpsFileRecord.denormalizeGpsReading(bys.readInt());
        short speed = bys.readShort();
        short accu = bys.readShort();
        current.gpsSpeedKm = (float)speed / 10.0F;
        current.accuracy = (float)accu;
        return current;
    }

    /**
     * Public writer; always uses the framed version 2 layout.
     */
    public static void writeGpsData(BinaryOutputStream bos, byte[] rsvd1, double distInMeters, List<GpsFileRecord> data) throws IOException {
        writeGpsData(2, bos, rsvd1, distInMeters, data);
    }

    /**
     * Writes the header in the order readCompressedGpsData expects, with a null reserved block
     * written as length 0, then the records. Version 1 writes every record in full. Otherwise a
     * greedy loop picks, at each position, the first frame type that fits a run. Type 1 is used
     * when the following records differ by small enough steps in every field, type 2 when only the
     * time and position steps fit, and otherwise type 3 for a single full record.
     */
    protected static void writeGpsData(int version, BinaryOutputStream bos, byte[] rsvd1, double distInMeters, List<GpsFileRecord> data) throws IOException {
        bos.write("GPSIMAGE".getBytes());
        bos.writeInt(version);
        if (rsvd1 == null) {
            bos.writeInt(0);
        } else {
            bos.writeInt(rsvd1.length);
            if (rsvd1.length > 0) {
                bos.write(rsvd1);
            }
        }

        bos.writeDouble(distInMeters);
        bos.writeInt(data.size());
        if (version == 1) {
            for (GpsFileRecord gpsFileRecord : data) {
                writeFullRecord(bos, gpsFileRecord);
            }
        } else {
            int size = data.size();
            int i = 0;

            while(i < size) {
                // rcount counts records after the one at i, so a frame covers rcount + 1 records.
                // For five records with small steps, rcount is 4, giving one type-1 frame: a type
                // byte, a short count, a 20-byte full record and four 8-byte deltas. That is 55
                // bytes against 105 for five type-3 frames, and i jumps from 0 to 5.
                int rcount = getSegmentCountForFrameType1(data, i);
                // A frame needs at least one delta record and a count that fits a positive short.
                if (rcount > 0 && rcount < 32767) {
                    // frame type 1: all deltas small enough for shorts and bytes
                    GpsFileRecord fr = data.get(i);
                    bos.writeByte((byte)1);
                    bos.writeShort((short)rcount);
                    writeFullRecord(bos, fr);
                    ++i;
                    // The running values start from the frame's full record, the same values the
                    // reader begins accumulating from.
                    int flat = GpsFileRecord.normalizeGpsReading(fr.lat);
                    int flng = GpsFileRecord.normalizeGpsReading(fr.lng);
                    long ftime = fr.time;
                    short fspeed = GpsFileRecord.normalizeGpsSpeed(fr.gpsSpeedKm);
                    short facc = (short)((int)fr.accuracy);

                    for(int j = 0; j < rcount; ++j) {
                        GpsFileRecord fr2 = data.get(i + j);
                        int lastLat = GpsFileRecord.normalizeGpsReading(fr2.lat);
                        int lastLng = GpsFileRecord.normalizeGpsReading(fr2.lng);
                        long lastTime = fr2.time;
                        short lastSpeed = GpsFileRecord.normalizeGpsSpeed(fr2.gpsSpeedKm);
                        short lastAccu = (short)((int)fr2.accuracy);
                        // Each delta is taken from the previous record and the running values then
                        // advance. The helper has already checked each step against the short and
                        // byte ranges used here, so these casts do not wrap.
                        bos.writeShort((short)((int)(lastTime - ftime)));
                        bos.writeShort((short)(lastLat - flat));
                        bos.writeShort((short)(lastLng - flng));
                        bos.writeByte((byte)(short)(lastSpeed - fspeed));
                        bos.writeByte((byte)(lastAccu - facc));
                        ftime = fr2.time;
                        flat = lastLat;
                        flng = lastLng;
                        fspeed = lastSpeed;
                        facc = lastAccu;
                    }

                    i += rcount;
                    continue;
                }

                rcount = getSegmentCountForFrameType2(data, i);
                if (rcount > 0 && rcount < 32767) {
                    // frame type 2: time/position deltas in shorts, speed and accuracy written in full
                    GpsFileRecord fr = data.get(i);
                    bos.writeByte((byte)2);
                    bos.writeShort((short)rcount);
                    writeFullRecord(bos, fr);
                    ++i;
                    int flat = GpsFileRecord.normalizeGpsReading(fr.lat);
                    int flng = GpsFileRecord.normalizeGpsReading(fr.lng);
                    long ftime = fr.time;

                    for(int j = 0; j < rcount; ++j) {
                        GpsFileRecord fr2 = data.get(i + j);
                        int lastLat = GpsFileRecord.normalizeGpsReading(fr2.lat);
                        int lastLng = GpsFileRecord.normalizeGpsReading(fr2.lng);
                        bos.writeShort((short)((int)(fr2.time - ftime)));
                        bos.writeShort((short)(lastLat - flat));
                        bos.writeShort((short)(lastLng - flng));
                        // Speed and accuracy are written absolute, so large jumps in them do not
                        // end a type-2 run.
                        bos.writeShort(GpsFileRecord.normalizeGpsSpeed(fr2.gpsSpeedKm));
                        bos.writeShort((short)((int)fr2.accuracy));
                        ftime = fr2.time;
                        flat = lastLat;
                        flng = lastLng;
                    }

                    i += rcount;
                    continue;
                }

                // frame type 3: a single full record
                GpsFileRecord fr = data.get(i++);
                bos.writeByte((byte)3);
                writeFullRecord(bos, fr);
            }
        }
    }

    /**
     * Writes the 20-byte layout readFullRecord expects; the int cast truncates accuracy to a whole
     * number.
     */
    private static void writeFullRecord(BinaryOutputStream bos, GpsFileRecord fr) throws IOException {
        bos.writeLong(fr.time);
        bos.writeInt(GpsFileRecord.normalizeGpsReading(fr.lat));
        bos.writeInt(GpsFileRecord.normalizeGpsReading(fr.lng));
        bos.writeShort(GpsFileRecord.normalizeGpsSpeed(fr.gpsSpeedKm));
        bos.writeShort((short)((int)fr.accuracy));
    }

    @ForTesting
    private static int getSegmentCountForFrameType3(List<GpsFileRecord> data, int index) {
        return 0;
    }

    /**
     * Counts how many records after index can follow as type-2 deltas. Each step from the previous
     * record needs a time difference strictly between -32768 and 32767, and normalized latitude
     * and longitude differences within -32768 to 32767. Counting stops at the first step that does
     * not fit, or once the count passes 32766. Speed and accuracy are not checked.
     */
    private static int getSegmentCountForFrameType2(List<GpsFileRecord> data, int index) {
        GpsFileRecord first = data.get(index++);
        int lat = GpsFileRecord.normalizeGpsReading(first.lat);
        int lng = GpsFileRecord.normalizeGpsReading(first.lng);
        long time = first.time;
        int count = 0;

        for(int size = data.size(); index < size; ++index) {
            GpsFileRecord sub = data.get(index);
            int latSub = GpsFileRecord.normalizeGpsReading(sub.lat);
            int lngSub = GpsFileRecord.normalizeGpsReading(sub.lng);
            long dtime = sub.time - time;
            // Both ends of the time range are excluded, unlike in the position checks.
            if (-32768L >= dtime || dtime >= 32767L) {
                break;
            }

            int dlat = latSub - lat;
            if (-32768 > dlat || dlat > 32767) {
                break;
            }

            int dlng = lngSub - lng;
            if (-32768 > dlng || dlng > 32767) {
                break;
            }

            time = sub.time;
            ++count;
            if (count > 32766) {
                break;
            }

            lat = latSub;
            lng = lngSub;
        }

        return count;
    }

    /**
     * Works like the type-2 count, but each step's speed and accuracy differences must also fit a
     * signed byte, -128 to 127. For example, a normalized speed going from 500 to 650 is a step of
     * 150 and ends the run.
     */
    private static int getSegmentCountForFrameType1(List<GpsFileRecord> data, int index) {
        GpsFileRecord first = data.get(index++);
        int lat = GpsFileRecord.normalizeGpsReading(first.lat);
        int lng = GpsFileRecord.normalizeGpsReading(first.lng);
        long time = first.time;
        short speed = GpsFileRecord.normalizeGpsSpeed(first.gpsSpeedKm);
        short accu = (short)((int)first.accuracy);
        int count = 0;

        for(int size = data.size(); index < size; ++index) {
            GpsFileRecord sub = data.get(index);
            int latSub = GpsFileRecord.normalizeGpsReading(sub.lat);
            int lngSub = GpsFileRecord.normalizeGpsReading(sub.lng);
            short speedSub = GpsFileRecord.normalizeGpsSpeed(sub.gpsSpeedKm);
            short accuSub = (short)((int)sub.accuracy);
            int dspeed = speedSub - speed;
            int daccu = accuSub - accu;
            long dtime = sub.time - time;
            if (-32768L >= dtime || dtime >= 32767L) {
                break;
            }

            int dlat = latSub - lat;
            if (-32768 > dlat || dlat > 32767) {
                break;
            }

            int dlng = lngSub - lng;
            if (-32768 > dlng || dlng > 32767) {
                break;
            }

            if (-128 > dspeed || dspeed > 127 || -128 > daccu || daccu > 127) {
                break;
            }

            // The running values advance only after every check passes, so each difference is
            // measured against the previous accepted record.
            time = sub.time;
            ++count;
            if (count > 32766) {
                break;
            }

            speed = speedSub;
            lat = latSub;
            lng = lngSub;
            accu = accuSub;
        }

        return count;
    }

    /**
     * Synchronized on the class, so two calls of this method never overlap. The parent directory
     * is created when missing, the image is gzip-compressed with an empty reserved block, and the
     * stream is closed even when writing fails.
     */
    public static synchronized void writeGpsData(File target, double distanceMeters, List<GpsFileRecord> data) throws IOException {
        File parent = target.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create directory for " + target);
        } else {
            BinaryOutputStream bos = new BinaryGZIPOutputStream(target);
            try {
                writeGpsData(bos, new byte[0], distanceMeters, data);
            } finally {
                bos.close();
            }
        }
    }

    /**
     * Reads a gzip-compressed image, and on a ZipException reopens the file and reads it as plain
     * bytes. Each attempt uses a fresh instance, so the header's version and distance are not
     * returned. The ZipException handler must come before the IOException one, because
     * ZipException is a subclass and Java rejects an unreachable catch. Any other IOException
     * closes the stream and is rethrown.
     */
    public static List<GpsFileRecord> readCompressedGpsData(File file) throws IOException {
        BinaryInputStream bys = null;

        List<GpsFileRecord> list;
        try {
            bys = new BinaryGZIPInputStream(file);
            List<GpsFileRecord> result = (new GpsDataCompressor()).readCompressedGpsData(bys);
            bys.close();
            return result;
        } catch (ZipException e) {
            if (bys != null) {
                bys.close();
            }

            // fall back to reading the file uncompressed
            try {
                bys = new BinaryInputStream(file);
                list = (new GpsDataCompressor()).readCompressedGpsData(bys);
                Syslog.w("File was not in compressed format - as expected " + file);
            } finally {
                if (bys != null) {
                    bys.close();
                }

            }

            return list;
        } catch (IOException e) {
            if (bys != null) {
                bys.close();
            }

            throw e;
        }
    }

    /**
     * Directory of reduced-track files inside the app's private files directory.
     */
    public static File getReducedDataDirectory(Context context) {
        return new File(context.getFilesDir(), "gpsdata/reduced");
    }

    @ForTesting
    public static File createFile(Context context, long stamp) {
        // Names a file gps_<id>.gpz in that directory, with the id taken from
        // FileUtils.createFileIdMs(stamp); nothing is created on disk.
        return new File(getReducedDataDirectory(context), "gps_" + FileUtils.createFileIdMs(stamp) + ".gpz");
    }

    /**
     * Offset of one point from another: ux north and uy east in meters, and distance the
     * great-circle length in meters, all filled by calculateRelativeData.
     */
    protected static class XYPoint {
        double ux;
        double uy;
        double distance;

        protected XYPoint() {
        }

        @Override
        public String toString() {
            return "XYPoint{ux=" + this.ux + ", uy=" + this.uy + ", distance=" + this.distance + '}';
        }
    }
}
