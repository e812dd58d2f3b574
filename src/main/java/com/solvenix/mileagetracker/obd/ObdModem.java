/*
 * Sets up the adapter over a shared Bluetooth connection. initializeModem resets it first, because
 * a reset restores defaults that would undo the later settings. It then turns echo off, retrying
 * up to 5 times until "OK" comes back, turns spaces and headers off, sets the timeout and selects
 * automatic protocol detection with retries. ping and queryForPids send single requests and ignore
 * the answers.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;

public class ObdModem {

  private final ObdBluetoothConnection connection;

  public ObdModem(ObdBluetoothConnection connection) {
    this.connection = connection;
  }

  public void initializeModem(boolean delay) throws Exception {
    connection.sendCommand(delay, "AT Z"); // reset modem
    boolean echoTurnedOff = false;
    int max = 5;
    int i = 0;
    while ((i < max) && !echoTurnedOff) {
      String result = connection.sendCommand(delay, "AT E0"); // 0 is off 1 is on
      if (result.indexOf("OK") >= 0) {
        echoTurnedOff = true;
      }
      i++;
    }
    connection.sendCommand(delay, "AT S0"); // no spaces
    connection.sendCommand(delay, "AT H0"); // no headers (H1 is headers on)
    // In the ELM327 "AT ST" command the unit is 4 ms, so 250/4 = 62 (hex "3e") gives about 248 ms.
    sendTimeout(delay, 250 / 4);
    retryProtocol(delay, 5, ObdProtocol.AUTO);
  }

  public void ping() throws Exception {
    connection.sendCommand(false, "AT H0"); // no headers (H1 is headers on)
  }

  public void queryForPids(boolean delay) throws Exception {
    // query supported pids
    connection.sendCommand(delay, "01 00");
    connection.sendCommand(delay, "01 20");
    connection.sendCommand(delay, "09 00");
  }

  private void retryProtocol(boolean delay, int maxtries, ObdProtocol protocol) throws Exception {
    // Tries up to maxtries times, 1 s apart, and throws IOException if every reply shows an error
    // code; the sleep also runs after the last failed try.
    for (int i = 0; i < maxtries; i++) {
      String val = sendSetProtocol(delay, protocol);
      if (!ObdIO.hasErrorCodes(val)) {
        Syslog.i("SUCCESS WITH OBDII PROTOCOL " + protocol);
        return;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        Syslog.e(ex);
      }
    }
    throw new IOException("Could not set up protocol " + protocol);
  }

  public void sendTimeout(boolean delay, int millisecondsTimeout) throws Exception {
    // Only the low byte is sent: 300 becomes 0x12C & 0xFF = 0x2C.
    connection.sendCommand(delay, "AT ST " + Integer.toHexString(0xFF & millisecondsTimeout));
  }

  public String sendSetProtocol(boolean delay, ObdProtocol protocol) throws Exception {
    return connection.sendCommand(delay, "AT SP " + protocol.getValue());
  }
}
