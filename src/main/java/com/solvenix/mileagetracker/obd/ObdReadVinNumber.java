/*
 * Reads the vehicle identification number with request "09 02". run checks only the last line for
 * error words and rejects replies shorter than 34 characters. process then decodes the full
 * multi-line reply. processVin decodes the same kind of input line by line and returns the text,
 * with '.' in place of non-alphanumeric characters.
 */
package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;
import com.solvenix.support.ObdBluetoothConnection;

import java.util.List;

public class ObdReadVinNumber extends ObdCommand {

  private String vin;

  public ObdReadVinNumber() {
    super("09 02", "read vehicle identification number");
  }

  /*
   * Decodes the hex pairs after ':' on each line; non alphanumeric characters become '.'.
   */
  protected String processVin(String rawData)
  {
    String tempVin = "";
    List<String> lines = ObdIO.getLines(rawData);

    for (String line : lines) {
      int s = line.indexOf(':');
      // A colon at index 0 is skipped, and each line needs an even number of hex digits after the
      // colon.
      if (s > 0) {
        s++;
        char[] letters = line.substring(s).toCharArray();
        for (int i = 0; i < letters.length; i += 2) {
          String hex = "" + letters[i] + letters[i + 1];
          char c = (char) Integer.parseInt(hex, 16);
          if (Character.isLetterOrDigit(c)) {
            tempVin += c;
          } else {
            tempVin += '.';
          }
        }

      }
    }
    vin = tempVin;
    return vin;
  }

  @Override
  protected void process(String rawData) {
    this.rawData = rawData;
    char[] response = rawData.toCharArray();
    StringBuilder tmpVin = new StringBuilder();
    for (int i = 0; i < response.length;) {
      if (response[i] == ':') {
        i++;
        while (i < response.length) {
          // A raw control character such as '\r' ends the hex run of the current line.
          if (response[i] < 0x20) {
            break;
          }
          // A line ending on an odd digit throws here, and run turns that into an unsupported
          // result.
          char next = (char) Integer.parseInt("" + response[i] + response[i + 1], 16);
          // A decoded byte below 0x20 discards what has been collected, so only characters after
          // the last such byte are kept. Example: "0:490201314731" gives 'I', reset, reset, then
          // "1G1".
          if (next < 0x20) {
            tmpVin = new StringBuilder();
          } else {
            tmpVin.append(next);
          }
          i += 2;
        }
      }
      i++;
    }
    vin = tmpVin.toString();
  }

  @Override
  public String getFormattedResult() {
    return vin;
  }

  @Override
  public boolean run(ObdBluetoothConnection connection) throws Exception {
    String rawData = connection.sendCommand(cmd);
    // Error words are checked on the last line only, but process receives the whole reply.
    String rawData2 = getLastLineTrimmed(rawData);
    if (ObdIO.obdHasNoData(rawData2) || ObdIO.hasErrorCodes(rawData2)) {
      setSupportedCommand(false);
    } else {
      if (rawData.length() < 34) {
        // message is too short something is wrong
        setSupportedCommand(false);
      } else {
        try {
          process(rawData);
          setSupportedCommand(true);
          Syslog.d("Read VIN=[" + getFormattedResult() + "]");
        } catch (Exception e) {
          setSupportedCommand(false);
        }
      }
    }
    return isSupported();
  }

}
