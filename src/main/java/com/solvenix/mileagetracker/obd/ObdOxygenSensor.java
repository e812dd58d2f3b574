/*
 * Reads oxygen sensor 1 with request "01 14" and parses the last reply line. Voltage is A/200, and
 * the trim is (B*100/128)-100 in integer arithmetic.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ObdOxygenSensor extends ObdCommand
{

  private double volts;
  private double trim;

  public ObdOxygenSensor()
  {
    super("01 14", "Oxygen sensor Bank 1 - sensor A");
  }

  @Override
  public String getFormattedResult() {
    return String.format(Locale.US, "volt=%.3f trim=%.1f", volts, trim);
  }

  public double getVoltage() {
    return volts;
  }

  @Override
  protected void process(String rawData) throws IOException
  {
    List<Integer> info = fillBuffer(rawData);
    // Example: A = 0x5A = 90 gives 0.45 V.
    volts = (double) info.get(2) / 200.0;
    int stf = info.get(3);
    // Integer division truncates: B = 128 gives 0 and B = 153 gives 15300/128 = 119, so 19.
    trim = (stf * 100 / 128) - 100;
  }

  @Override
  public boolean run(ObdBluetoothConnection connection) throws Exception
  {
    String rawData = connection.sendCommand(true, cmd);
    rawData = getLastLineTrimmed(rawData);
    if (ObdIO.obdHasNoData(rawData) || ObdIO.hasErrorCodes(rawData)) {
      setSupportedCommand(false);
    } else {
      setSupportedCommand(true);
      process(rawData);
      Syslog.d("output=" + getFormattedResult());
    }
    return isSupported();
  }

}
