package com.solvenix.mileagetracker.obd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObdIO {
  /**
   * Makes non-visible characters visible: \r and \n are shown escaped, other non-printable characters as hex.
   *
   * @return string of the raw data but visible.
   */
  protected static String formatResponse(String raw) {
    StringBuilder sb = new StringBuilder();
    for (char c : raw.toCharArray()) {
      if (c == '\r') {
        sb.append("\\r");
      } else if (c == '\n') {
        sb.append("\\n");
      } else if (c >= ' ' && c <= '~') {
        sb.append(c);
      } else {
        // Pads to width 2 with spaces: 0x05 becomes "\ 5" and 0x1B becomes "\1b".
        sb.append(String.format("\\%2x", (int) c));
      }
    }

    return sb.toString();
  }

  protected static String getLastLineTrimmed(String rawData) {
    // trim strips trailing CR and LF first, so the last non-empty line is returned; with no CR the
    // whole trimmed string is returned.
    rawData = rawData.trim();
    int index = rawData.lastIndexOf('\r');
    if (index > -1) {
      rawData = rawData.substring(index + 1);
    }
    return rawData;
  }

  /**
   * Checks whether the response contains any of the known error codes.
   *
   * @param rawData
   *                    String rawData the string to verify
   * @return true if an error code is found otherwise false.
   */
  protected static boolean hasErrorCodes(String rawData) {
    // Plain substring match: "NO" and "?" match anywhere. Hex data can never match, because every
    // keyword has a non-hex letter or a '?'.
    return contains(rawData, "UNABLE", "ERROR", "STOPPED", "?", "SEARCHING", "NO", "DATA");
  }

  protected static boolean obdHasNoData(String rawData) {
    // "DATA" alone already covers "NODATA" and "NO DATA".
    return contains(rawData, "NODATA", "NO DATA", "DATA", "STOPPED");
  }

  protected static boolean contains(String bigString, String... smallStrings) {
    for (String smallStr : smallStrings) {
      if (bigString.contains(smallStr)) {
        return true;
      }
    }
    return false;
  }

  protected static List<Integer> fillBuffer(String rawData) throws IOException {
    // All whitespace is removed, so "41 0C 1A F8" and "410C1AF8" parse alike.
    rawData = rawData.replaceAll("\\s", "");

    // Only non-empty, even-length uppercase hex is accepted; lowercase, an odd length or an empty
    // string throws.
    if (!rawData.matches("([0-9A-F]{2})+")) {
      throw new IOException("response contains invalid characters [" + rawData + "]");
    }

    // read string each two chars
    List<Integer> buffer = new ArrayList<Integer>();
    int begin = 0;
    int end = 2;
    while (end <= rawData.length()) {
      // "410C" gives [65, 12].
      buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
      begin = end;
      end += 2;
    }
    return buffer;
  }

  /**
   * Lines are split on '\r' only, so a '\n' stays inside a line. Blank lines are dropped, and a
   * final line without CR is kept.
   */
  protected static List<String> getLines(String rawData) {
    List<String> lines = new ArrayList<String>();
    StringBuilder sb = null;
    for (char c : rawData.toCharArray()) {
      if (c != '\r') {
        if (sb == null) {
          sb = new StringBuilder();
        }
        sb.append(c);
        continue;
      }

      // end of line - if there's data add to list
      if (sb != null) {
        if (sb.toString().trim().length() > 0) {
          lines.add(sb.toString());
        }
        sb = null;
      }
    }
    if ((sb != null) && (sb.toString().trim().length() > 0)) {
      lines.add(sb.toString());
    }

    return lines;
  }
}
