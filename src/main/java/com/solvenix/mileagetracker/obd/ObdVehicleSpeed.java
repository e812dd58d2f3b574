/*
 * Reads vehicle speed with request "01 0D". A non-empty reply that lacks "10D" is flushed and the
 * request is sent once more. The last line is then parsed, and its data byte A is the speed in
 * km/h.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ObdVehicleSpeed extends ObdCommand {
  /**
   * -1 means no successful read yet.
   */
  private short speedKm = -1;

  public ObdVehicleSpeed() {
    super("01 0D", "Vehicle speed");
  }

  @Override
  public String getFormattedResult() {
    return String.format(Locale.US, "%d Km/hr", speedKm);
  }

  public short getSpeedKm() {
    return speedKm;
  }

  @Override
  protected void process(String rawData) throws IOException {
    List<Integer> info = fillBuffer(rawData);
    // Example: "410D3C" gives 0x3C = 60 km/h. A byte cannot exceed 255, so the short holds it.
    speedKm = (short) (int) (info.get(2));
  }

  @Override
  public boolean run(ObdBluetoothConnection connection) throws Exception {
    String rawData = connection.sendCommand(cmd);
    if (!rawData.isEmpty() && !removeSpaces(rawData).contains("10D")) {
      // the 010D should be found in the response
      Syslog.w("command returned with errors: " + formatResponse(rawData));
      connection.flushIO();
      rawData = connection.sendCommand(cmd);
    }
    rawData = getLastLineTrimmed(rawData);
    // A parse failure below also leaves the speed unchanged and reports unsupported.
    if (ObdIO.obdHasNoData(rawData) || ObdIO.hasErrorCodes(rawData)) {
      setSupportedCommand(false);
    } else {
      try {
        process(rawData);
        setSupportedCommand(true);
        Syslog.d("speed = " + speedKm + " km/h");
      } catch (Exception e) {
        setSupportedCommand(false);
        Syslog.e(e);
      }

    }
    return isSupported();
  }
}
