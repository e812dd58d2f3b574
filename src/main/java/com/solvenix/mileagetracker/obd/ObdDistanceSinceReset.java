/*
 * Reads the distance travelled since trouble codes were cleared and averages the answers from
 * every control unit that replies. run sends the request, and process splits the reply into lines.
 * It keeps lines that carry the "131" header near their start and turns data bytes A and B of each
 * into A*256+B km. expectedECMReadings persists between reads and decides whether a reply with a
 * given number of answers is accepted. km keeps its last good value when a read fails.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

// assumes request of command 01 31 <- distance traveled with code cleared
public class ObdDistanceSinceReset extends ObdCommand {
  private float km = 0;
  /**
   * Number of answering units in the last accepted reading. It is 0 until initialize sets it to 1,
   * and while it is 0 any non-empty reply is accepted through the last branch of process.
   */
  private int expectedECMReadings = 0;

  public ObdDistanceSinceReset() {
    super("01 31", "Distance traveled since code cleared");
  }

  @Override
  public String getFormattedResult() {
    return String.format(Locale.US, "%.1f km", km);
  }

  /**
   * Converts km to miles; for example, 500 km gives about 310.7.
   */
  public double getImperialUnit() {
    return km * 0.621371192;
  }

  public float getKm() {
    return km;
  }

  /**
   * Takes bytes 2 and 3 of a single reply with no header check; fillBuffer throws IOException on
   * non-hex text.
   */
  public void process1(String rawData) throws IOException {
    List<Integer> info = fillBuffer(rawData);
    km = info.get(2) * 256 + info.get(3);
  }

  /*
   * Averages the distance reported by every ECM that answered with the 131 header.
   */
  @Override
  protected void process(String rawData) {
    if (ObdIO.obdHasNoData(rawData) || ObdIO.hasErrorCodes(rawData)) {
      setSupportedCommand(false);
      return;
    }
    boolean hasErrors = false;
    try {
      List<String> obdLines = getLines(rawData);
      if (obdLines.isEmpty()) {
        setSupportedCommand(false);
        return;
      }
      double totalKm = 0;
      int buffercount = 0;
      String expectedHeader = "131";
      for (String line : obdLines) {
        int foundAt = line.indexOf(expectedHeader);
        // With spaces off, "413101F4" finds the header at index 1. Limiting the index to 0 to 2
        // stops a "131" inside later data bytes from counting.
        if (foundAt >= 0 && foundAt <= 2) {

          // Example: "413101F4" gives bytes 0x41, 0x31, 0x01, 0xF4, so 1*256+244 = 500 km.
          List<Integer> info = fillBuffer(line);
          if (info.size() >= 4) {
            double kmCurrent = info.get(2) * 256;
            kmCurrent += info.get(3);
            totalKm += kmCurrent;
            buffercount++;
          } else {
            // A short line fails the whole reply at the check below, while a line without the
            // header is only logged.
            Syslog.e("issue buffer size " + info.size() + " line=" + formatResponse(line));
            hasErrors = true;
          }

        } else {
          Syslog.e("issue: response [0] does not contain distance header " + expectedHeader + " line="
              + formatResponse(line));
        }
      }

      if (buffercount == 0 || hasErrors) {
        Syslog.e("issue: setting unsupported: buffer count=" + buffercount + " failed=" + hasErrors
            + " response=" + formatResponse(rawData));
        setSupportedCommand(false);
        return;
      }
      if (buffercount == expectedECMReadings) {
        totalKm /= buffercount;
        km = (float) totalKm;
        setSupportedCommand(true);
        return;
      }
      // Example: with 2 expected and 1 received, the read is unsupported and the expectation drops
      // to 1, so the next one-unit reply is accepted.
      if (buffercount < expectedECMReadings) {
        Syslog.w("issue with ECM count=" + buffercount + " response=" + formatResponse(rawData) + " expected=" + expectedECMReadings);
        setSupportedCommand(false);
        expectedECMReadings = buffercount;
        return;
      }
      // More answers than expected raises the expectation and the reading is still accepted.
      expectedECMReadings = buffercount;
      totalKm /= buffercount;
      km = (float) totalKm;
      setSupportedCommand(true);
    } catch (Exception e) {
      Syslog.e(e);
      setSupportedCommand(false);
    }
  }

  @Override
  public synchronized boolean run(ObdBluetoothConnection connection) throws Exception {
    String rpmString = connection.sendCommand(cmd);
    process(rpmString);
    if (isSupported()) {
      Syslog.d("distance=" + getFormattedResult());
    } else {
      // km still holds the previous good value here, because process does not clear it on failure.
      if (km != 0) {
        Syslog.e("failed to read distance=" + getFormattedResult());
      } else {
        Syslog.d("failed to read distance=" + getFormattedResult() + " it has been 0");
      }
    }
    return isSupported();
  }

  public void setKm(float km) {
    this.km = km;
  }

  public void initialize() {
    expectedECMReadings = 1;
  }

}
