/*
 * Reads engine speed with request "01 0C". run looks at the first reply and may send the request
 * again: once when the reply is empty, after turning echo off when the request is echoed back, and
 * after flushing when "10C" is missing. Only the last line of the final reply is parsed. process
 * computes (A*256+B)/4.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ObdEngineRpm extends ObdCommand {
  /**
   * -1 means no reading yet; a no-data or error reply sets 0.
   */
  private short rpm = -1;

  public ObdEngineRpm() {
    super("01 0C", "Engine Rpm");
  }

  @Override
  public String getFormattedResult() {
    return String.format(Locale.US, "%d RPM", rpm);
  }

  public short getRpm() {
    return rpm;
  }

  @Override
  protected void process(String rawData) throws IOException {
    List<Integer> info = fillBuffer(rawData);
    // Example: "410C1AF8" gives 26*256+248 = 6904, and 6904/4 = 1726 RPM.
    rpm = (short) ((info.get(2) * 256 + info.get(3)) / 4);
  }

  @Override
  public boolean run(ObdBluetoothConnection connection) throws Exception {
    String rawData = connection.sendCommand(cmd);
    String noSpaceData = removeSpaces(rawData);
    if (noSpaceData.isEmpty()) {
      // try again
      rawData = connection.sendCommand(cmd);
    } else if (ObdIO.obdHasNoData(noSpaceData) || ObdIO.hasErrorCodes(noSpaceData)) {
      rpm = 0;
      setSupportedCommand(false);
    } else if (noSpaceData.startsWith("010C")) {
      // turn off echo
      connection.sendCommand("AT E0");
      rawData = connection.sendCommand(cmd);
    } else if (!noSpaceData.contains("10C")) {
      Syslog.e("invalid response of 010C - got [" + formatResponse(rawData) + "]");
      connection.flushIO();
      rawData = connection.sendCommand(cmd); // try again
    }

    String lastLine = getLastLineTrimmed(rawData);
    if (containsValidData(lastLine)) {
      try {
        process(lastLine);
        setSupportedCommand(true);
        Syslog.d("rpm = " + rpm);
      } catch (Exception e) {
        setSupportedCommand(false);
        Syslog.e(e);
      }
    } else if (lastLine.contains("DATA") || lastLine.contains("STOPPED") || lastLine.contains("UNABLE")) {
      Syslog.w("last line of speed response is invalid got=[" + lastLine + "] raw data=[" + formatResponse(rawData) + "]");
      setSupportedCommand(false);
    } else {
      Syslog.e("last line of speed response is invalid got=[" + lastLine + "] raw data=[" + formatResponse(rawData) + "]");
      setSupportedCommand(false);
    }
    return isSupported();
  }

}
