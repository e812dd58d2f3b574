package com.solvenix.mileagetracker.obd;

import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * Sub-classes MUST over-ride <code>run</code>, <code>process</code> and
 * <code>getFormattedResult</code>
 * </p>
 *
 */
public abstract class ObdCommand {

    /**
     * Starts false; measurementTIme stays 0 until the command is first marked supported.
     */
    private boolean supported = false;
    private long measurementTIme;


    /**
     * Whether to use imperial (true) or metric (false / default) units.
     */
    protected boolean useImperialUnits = false;

    /**
     * Buffer for the response from the OBD-II device.
     */
    protected String rawData = null;

    protected final String cmd;

    protected final String desription;

    /**
     * <p>
     * Default ctor to use
     * </p>
     *
     * @param command the command to send
     * @param desc    the acceptable customised description of the command, maybe
     *                localised
     */
    public ObdCommand(String command, String desc) {
        this.cmd = command;
        this.desription = desc;
    }

    /**
     * <p>
     * Get the raw response from the buffer.
     * </p>
     *
     * @return rawData the raw response string
     */
    public String getRawResponse() {
        return rawData;
    }

    /**
     * returns the time of the last successful measurement
     */
    public long getSuccessTime(){
        return measurementTIme;
    }

    /**
     * <p>
     * By default metric units are used, so this method returns false
     * unless changed.
     * </p>
     *
     * @return true if imperial units are used, false otherwise
     */
    public final boolean useImperialUnits() {
        return useImperialUnits;
    }

    /**
     * <p>
     * Setter which set the flag "use imperial" to the parameter's value. Use
     * imperial units if true.
     * </p>
     *
     * @param isImperial a flag indicating whether or not imperial units should be used.
     */
    public final void useImperialUnits(boolean isImperial) {
        this.useImperialUnits = isImperial;
    }

    /**
     * the customised description(name) of the command
     *
     * @return descripton as a String
     */
    public final String getName() {
        return desription;
    }

    /**
     * marks the command as supported or not; when supported, records the time of success
     */
    public void setSupportedCommand(boolean supported) {
        // Marking a command unsupported keeps the old time, so getSuccessTime always reports the
        // last success.
        this.supported = supported;
        if (supported) {
            this.measurementTIme = System.currentTimeMillis();
        }
    }

    /**
     * returns true if the command was marked as supported
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * <p>
     * fills a buffer of values from the raw data using ObdIO.
     * </p>
     */
    protected static List<Integer> fillBuffer(String rawData) throws IOException {
        return ObdIO.fillBuffer(rawData);
    }


    /**
     * <p>
     * Sends the command to the OBD-II device with a 2000 ms timeout and returns the response.
     * </p>
     *
     * @throws Exception if any.
     */
    protected String sendCommand(ObdBluetoothConnection connection) throws Exception {
        // Each command waits at most 2000 ms for its response.
        return connection.sendCommand(2000, cmd);
    }

    /**
     * <p>
     * Runs the ecm command on the given connection.
     *
     * @return true if the command succeeded
     * @throws Exception if any.
     */
    public abstract boolean run(ObdBluetoothConnection connection) throws Exception;

    /**
     * <p>
     * This method exists so that for each command, there must be a method that is
     * called only once to perform calculations.
     * </p>
     *
     * @param responseReceived the response from the obd bluetooth
     */
    protected abstract void process(String responseReceived) throws IOException;

    /**
     * <p>
     * Getter for the formatted result of the command output.
     * </p>
     *
     * @return a {@link String} representing the formatted result of the command output.
     */
    public abstract String getFormattedResult();

    /**
     * get the last subline of data if the data is present as a line with \r
     * endings
     */
    protected String getLastLineTrimmed(String res) {
        return ObdIO.getLastLineTrimmed(res);
    }

    protected static List<String> getLines(String res) {
        return ObdIO.getLines(res);
    }

    /**
     * checks that the buffer is filled with HEX characters only
     */
    protected static boolean containsValidData(String buff) {
        // Accepts 0-9, a-f and A-F only; an empty string returns true. Character.isDigit also
        // accepts non-ASCII digits.
        for (char c : buff.toCharArray()) {
            if (!Character.isDigit(c)) {
                char d = Character.toLowerCase(c);
                if (d < 'a' || d > 'f') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * removes whitespace characters and uppercases
     */
    protected static String removeSpaces(String responseFromObd) {
        // Drops spaces, tabs, \r and \n, so "41 0c 1a f8\r" becomes "410C1AF8", ready for
        // containsValidData.
        StringBuilder sb = new StringBuilder();
        for (char c : responseFromObd.toCharArray()) {
            if (!Character.isWhitespace(c))
                sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /**
     * formats a response for debugging, replacing non printable
     * characters with printable escapes
     *
     * @return formatted string with printable characters
     */
    protected String formatResponse(String resp) {

        StringBuilder sb = new StringBuilder();
        char[] res = resp.toCharArray();

        for (char c : res) {

            // \r and \n become two-character escapes, ASCII 32 to 126 is kept, and anything else
            // becomes a backslash plus hex padded to two places with a space, e.g. char 7 becomes
            // "\ 7".
            if (c == '\r')
                sb.append("\\r");
            else if (c == '\n')
                sb.append("\\n");
            else if (c >= 32 && c <= 126)
                sb.append(c);
            else
                sb.append(String.format("\\%2x", (int) c));
        }

        return sb.toString();
    }
}
