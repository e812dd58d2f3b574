/*
 * Sends HTTP requests to a configured service host and keeps the outcome of the most recent one
 * for the caller to read. Each public request method builds a URL from the service host plus a
 * location (or takes a full URL), opens a connection carrying device headers and the connect
 * timeout, writes any body, then calls processResponse. processResponse fills resultCode, response
 * and, on failure, exception, and the connection is disconnected in a finally block. Callers read
 * getResultCode, getBytes or toPropertiesData after a call returns or throws. The fields are plain
 * and unsynchronized, and every call overwrites them, so a handler holds only one request's result
 * at a time.
 */
package com.solvenix.transport;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.property.InvalidSignatureException;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * handles http requests to the service host
 */
public class HttpHandler {

	
	/**
	 * Only status 200 counts as success, for downLoadFile with a stream, toPropertiesData and
	 * toPropertiesDataValidateSignature.
	 */
	public final static int SUCCESS = 200;

    /**
     * readWriteStream calls this after each chunk it copies, with the total byte count and the
     * running count sent so far; a null callback is allowed.
     */
    public static interface HttpHandlerProgressCallBack {
        void dataSent(int total, int sent);
    }

	private final static boolean verbose = false;
	
	/**
	 * Starts empty rather than null, so getBytes, toString and the logging code work before any
	 * request has completed.
	 */
	private byte[] response = new byte[0];
	/**
	 * Holds the last IOException seen by processResponse; a later successful request does not
	 * reset it.
	 */
	private Exception exception;
	/**
	 * Set by openConnection and openUploadConnection and used only in log messages and toString.
	 */
	private String url; // full formed url including query
	/**
	 * Connect timeout in milliseconds, applied when each connection is opened, so changing it
	 * affects only later requests.
	 */
	private int timeOut = 10000;
	/**
	 * The HTTP status of the last response, or one of the codes set on failure: 520 from
	 * processResponse, and 501, 502 or 503 from the request methods' catch blocks.
	 */
	private int resultCode;
	/**
	 * When true, uploadDataFile with a byte array sends gzip-compressed data, and downLoadFile
	 * with a file name decompresses gzip responses.
	 */
	private boolean useLzw = true;
	/**
	 * Read once when the handler is built; setServiceHost replaces it for later requests.
	 */
	private String serviceHost = ControlData.getServiceHost();
	/**
	 * Taken when the handler is built, so elapsed times logged by processResponse grow across
	 * every request made with the same handler.
	 */
	private final long startTimeMs = System.currentTimeMillis();
	/**
	 * Not read anywhere in this class.
	 */
	private boolean includeUsernameAndPassword;
	private boolean debugEnabled;

    private static final String HTTP_PROTO = "http://";
    private static final String HTTPS_PROTO = "https://";
	
	public HttpHandler() {
	}

	public HttpHandler(HttpCategory category) {
		
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * A value under 100 is taken to be seconds and is scaled by 1000 with a warning, so 30 becomes
	 * 30000 ms while 150 stays 150 ms. The warning uses url, which is null until a request has
	 * been made.
	 */
	public void setConnectTimeOut(int milliSeconds) {
		
		if (milliSeconds < 100) {
			int ms = milliSeconds * 1000;
			String err = "http timeout request was too low - got " + milliSeconds + " ms - changing to " + ms + " ms for " + url;
			Syslog.w(err);
			milliSeconds = ms;
		}
		timeOut = milliSeconds;
	}

	private String getServiceURL() {
        if (!serviceHost.startsWith(HTTPS_PROTO) && ! serviceHost.startsWith(HTTP_PROTO)) {
            throw new IllegalStateException("service host [" + serviceHost + "] does not start with http or https");
        }
		return serviceHost;
	}

    public void setServiceHost(String serviceHost) {
        this.serviceHost = serviceHost;
    }

    /**
     * Records the URL before opening so that logs and toString refer to this request. The device
     * headers have to be added here, before anything connects, because request properties cannot
     * be set once the connection is open.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        this.url = url;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeOut);
        addDeviceHeaders(connection);
        return connection;
    }

    /**
     * Every request goes through this, so each carries the version code and device id from
     * ControlData. addRequestProperty appends these, while later setRequestProperty calls with the
     * same key replace them.
     */
    private void addDeviceHeaders(HttpURLConnection connection) {
        int vc = ControlData.getVersionCode();
        connection.addRequestProperty("Accept-Charset", "UTF8");
        connection.addRequestProperty("User-Agent", "Mozilla/5.0; Firefox/3.6.13; " + "mileageTracker" + "; milesforTax/" + vc + ";");
        connection.addRequestProperty("Accept", "*/*");
        connection.addRequestProperty("emei", ControlData.getEmei());
    }

    /**
     * Keys and values become a query string, with null-valued pairs dropped, and a "?" is always
     * appended, even when the query is empty. The method has no catch of its own, so a 520 set by
     * processResponse on a timeout remains in resultCode.
     */
    public void doGet(String jspLocation, String...keyValues) throws Exception {
		
		StringBuilder sb = new StringBuilder();
		sb.append(buildQueryString(jspLocation, keyValues));
		
		String urlString = getServiceURL() + jspLocation + "?" + sb.toString();
		HttpURLConnection connection = openConnection(urlString);
		
		try {

			Syslog.d("doGet: " + url);
			processResponse(connection, true);
			
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Takes a complete URL, without the service host or query building, and logs only a short hex
	 * sample of the response.
	 */
	public void doGetUrl(String urlString) throws Exception {
	
		HttpURLConnection connection = openConnection(urlString);

		try {
			Syslog.d("doGet: " + urlString);
			processResponse(connection, false);
		} finally {
			connection.disconnect();
		}
	}



	/**
     * posts the key values as a query string body
     * @param location
     * @param keyValues
     * @throws java.io.IOException
     */
	public void doPost(String location, String...keyValues) throws IOException {

		// The query string is sent as the request body; getBytes uses the platform charset, which
		// matters only for characters encodedValue leaves unescaped.
		String s = buildQueryString(location, keyValues);
		Syslog.d("posting " + location + " query=" + s);
		doPost(location,s.getBytes());
	}
	
	/**
	 * The body is written before processResponse reads the reply. Failures are mapped to 501 for a
	 * timeout, 502 for other socket errors and 503 for anything else, and then rethrown. These
	 * values replace any 520 set by processResponse.
	 */
	public void doPost(String location, byte[] data) throws IOException {

		String urlString = getServiceURL() + location;
		HttpURLConnection connection = openConnection(urlString);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		
		try {
			Syslog.d("doPost dataLength=" + data.length + " url=" + url);
			connection.getOutputStream().write(data);
			processResponse(connection, true);
		} catch (SocketTimeoutException e) {
			Syslog.e("timeout: " + url);
			resultCode = 501;
			throw e;
		} catch (SocketException e) {
			resultCode = 502;
			throw e;
		} catch (Exception e) {
			resultCode = 503;
			throw e;
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * the signature should be set before - this is do to enable signature verification
	 * @param location
	 * @param data
	 * @throws IOException
	 */
	public void doPost(String location, PropertyData data) throws IOException {

		// Joins the service host and location, then hands off to doPostUrl, which does the JSON
		// encoding and the error mapping.
		String urlString = getServiceURL() + location;
		doPostUrl(urlString, data);
	}


    /**
     * Copies exactly contentLength bytes in chunks of up to 4096. For example, 10000 bytes go as
     * 4096, 4096 and 1808, with a callback after each chunk. A read that returns fewer bytes than
     * asked for, including -1 at an early end of stream, throws IllegalStateException rather than
     * looping. A contentLength of zero copies nothing.
     */
    private static void readWriteStream(int contentLength, InputStream in,
                                        OutputStream out, HttpHandlerProgressCallBack processCallBack) throws IOException {

        int totalBytesWritten = 0;
        int maxToWrite = 4096;
        byte[] buffer = new byte[maxToWrite];
        while (totalBytesWritten < contentLength) {
            int bytesToWrite = contentLength - totalBytesWritten;
            if (bytesToWrite > maxToWrite) {
                bytesToWrite = maxToWrite;
            }

            int bytesRead = in.read(buffer, 0, bytesToWrite);  // can return before all in it.
            if (bytesRead < bytesToWrite) {
                throw new IllegalStateException("cyclic buffer cannot read all data - read " + bytesRead + " out of " + bytesToWrite);
            }
            out.write(buffer, 0, bytesRead);
            totalBytesWritten += bytesRead;
            if (processCallBack != null) {
                processCallBack.dataSent(contentLength, totalBytesWritten);
            }
        }

    }


    /**
     * in the case that the input stream is opening an error - like 404 or 500 trigger an exception.
     * @param urlString
     * @param data
     * @throws Exception
     */
	public void doPostError(String urlString, PropertyData data) throws Exception {
		
		// The parameter is reassigned to the full URL, so only the location should be passed in.
		urlString = getServiceURL() + urlString;
		HttpURLConnection connection = openConnection(urlString);
		connection.setDoOutput(true);
		try {
			// The body is serialised before the method is set; the Content-Type header must be set
			// before getOutputStream connects.
			byte[] requestData = data.toJSON(true).getBytes();
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			Syslog.d("\n#======================================================================================================\n# doPost url=" + url + "\n#======================================================================================================\n" + new String(requestData));
			connection.setRequestMethod("POST");
			connection.getOutputStream().write(requestData);
			processResponse(connection, true);
		} catch (SocketTimeoutException e) {
			Syslog.e("timeout: " + url);
			resultCode = 501;
			throw e;
		} catch (SocketException e) {
			resultCode = 502;
			throw e;
		} catch (Exception e) {
			resultCode = 503;
			throw e;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * build a query string in tomcat style from a list of key values - all values are encoded as http
	 * note this will not allow duplicates - if you want to do that build the pairs yourself and
	 * use doPost(locadtion,byte[]) 
	 * @param location - just for debugging (never null)
	 * @param args
	 * @return
	 */
	private static String buildQueryString(String location, String... args) {
		
		// An odd count means a key has no value; the location appears in the message only to
		// identify the failing call.
		if (args.length % 2 != 0) {
			throw new IllegalStateException(args.length + " arguments must be matching keys and values. service=" + location);
		}
		
		StringBuilder stringBuilder = new StringBuilder();
        // Kept separately from the loop index so that no leading "&" is written when the first
        // pairs are skipped.
        boolean first = true;
		// The loop steps two at a time, since the value read advances j. Keys are not encoded. For
		// example, ("a","1","b",null,"c","x y") gives "a=1&c=x+y".
		for (int j = 0; j < args.length ; j++) {
			String key = args[j];
            String value = args[++j];
			if (value == null) {
				continue;
			}
            if (!first) {
				stringBuilder.append("&");
			}
			stringBuilder.append(key);
			stringBuilder.append("=");
			String valueEncoded =  encodedValue(value);
			stringBuilder.append(valueEncoded);

            first = false;
		}
		return stringBuilder.toString();
	}

	public void doPost(String url, Map<String, String> params) throws Exception {

		doPost(url, buildArgsFromMap(params));
	}

	public void doGet(String jspLocation, Map<String, String> params) throws Exception {

		doGet(jspLocation, buildArgsFromMap(params));
	}

	/**
	 * The pairs follow the map's iteration order, and a null value is later dropped by
	 * buildQueryString.
	 */
	private String[] buildArgsFromMap(Map<String, String> params) {
		String[] args = new String[params.size()*2];
		int c = 0;
		for (Map.Entry<String,String> m : params.entrySet()) {
			args[c++] = m.getKey();
			args[c++] = m.getValue();
		}
		return args;
	}

	/**
	 * builds a map from a url so that we can get its query parameters
	 * @param url
	 * @return
	 */
	public static Map<String, String> parseQuery(String url) {
		
		// The part before the first "?" is stored under the key "address", so a query parameter
		// named address replaces it. With duplicate keys, the last one wins.
		Map<String, String> ret = new HashMap<String, String>();
		int a = url.indexOf("?");
		if (a >= 0) {
			ret.put("address",url.substring(0,a));
			String kvPairs = url.substring(a+1);
			String[] lines = kvPairs.split("&");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				a = line.indexOf("=");
				if (a > 0) {
					String key = line.substring(0,a);
					String value = decodeValue(line.substring(a+1));
					ret.put(key, value);
				} else {
					Syslog.e("entry rejected expected key/value separated by = got entry [" + line + "] in query [" + line + "]"); 
				}
			}
		} else {
			ret.put("address",url);
		}
		return ret;
	}


    /**
     * decodes a value as produced by {@link #encodedValue(String)}; each %xx gives one char, so
     * the UTF-8 bytes of a char above 0xFF come back as one char each
     * @param s - the encoded value
     * @return the decoded value
     */
    private static String decodeValue(String s) {

        final char[] chars = s.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Set once any character is processed, so only an empty input takes the branch that
        // returns s itself.
        boolean good = false;

        int i = 0, length = chars.length;
        while (i < chars.length) {
            char c = chars[i];
            if (c == '+') {
                sb.append(' ');
                i++;
            } else if (c == '%') {

                // After skipping the "%", a valid pair of hex digits becomes one char. Otherwise
                // the "%" is kept literally and the following characters are handled on later
                // passes. For example, "a%2" decodes to "a%2", and "%41" decodes to "A".
                i++;
                if (i + 1 < length && isValidHexChar(chars[i]) && isValidHexChar(chars[i + 1])) {
                    Integer ii = Integer.parseInt(s.substring(i, i + 2), 16);
                    char character = (char) ii.intValue();
                    sb.append(character);
                    i += 2;
                } else {
                    sb.append(c);
                }

            } else {
                sb.append(c);
                i++;
            }

            good = true;
        }

        return good ? sb.toString() : s;
	}

    /**
     * Space becomes '+'. Control chars, chars above '~' and the query delimiters = & + # \ %
     * become '%' plus lower-case hex. Each char up to 0xFF is encoded by its own code, not as UTF-8
     * bytes, so 'é' (0xe9) becomes %e9. A char above 0xFF has no two-digit code and is sent as its
     * UTF-8 bytes, '€' as %e2%82%ac. Other printable chars such as '?' and '/' pass through.
     */
    private static String encodedValue(String text) {

        char[] chars = text.toCharArray();

        StringBuilder sb = new StringBuilder();
        // Holds a high surrogate until its low half arrives; it is reset to 0 after each pair.
        char highSurrogate = 0;
        for (char c : chars) {
            if (c == ' ') {
                sb.append('+');
            } else if (c > 0xFF) {
                // The two halves of a surrogate pair make one code point.
                if (Character.isHighSurrogate(c)) {
                    highSurrogate = c;
                    continue;
                }
                // For example, the emoji U+1F600 arrives as the pair D83D DE00 and is written as
                // its four UTF-8 bytes, %f0%9f%98%80.
                String codePoint = highSurrogate != 0 ? new String(new char[] {highSurrogate, c}) : String.valueOf(c);
                highSurrogate = 0;
                for (byte b : codePoint.getBytes(StandardCharsets.UTF_8)) {
                    sb.append(String.format("%%%02x", b & 0xff));
                }
            } else if (c < ' ' || c > '~' || c == '=' || c == '&' || c == '+' || c == '#' || c == '\\' || c == '%') {
                sb.append("%");
                sb.append(String.format("%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();

	}

	/**
	 * Accepts digits and both letter cases, matching the lower-case output of encodedValue and
	 * upper-case escapes from elsewhere.
	 */
	private static boolean isValidHexChar(char c) {
		return ('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F');
	}

	/**
	 * Applies the same http or https check as the other request paths, through getServiceURL.
	 */
	private String getUrlForJsp(String jsp) {
		
		return getServiceURL() + jsp;
	}

	/**
	 * Like openConnection, but with output and input enabled, because the upload methods write a
	 * body and all of them read a reply.
	 */
	private HttpURLConnection openUploadConnection(String urlString) throws IOException {
		
		this.url = urlString;
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(timeOut);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		
		addDeviceHeaders(connection);

		return connection;
	}

	/**
	 * Copies until read returns 0 or less, without relying on any length, and leaves both streams
	 * open for the caller.
	 */
	public static void readStream(InputStream inputStream, OutputStream os) throws IOException {

		byte[] buffer = new byte[4096];
		int numberRead = 0;
		while ((numberRead = inputStream.read(buffer)) > 0) {
			os.write(buffer, 0, numberRead);
		}
	}

	/**
	 * A positive contentLength caps the number of bytes read. Zero or a negative value, such as -1
	 * from a missing Content-Length or from the gzip callers, reads to the end of the stream. A
	 * null stream yields an empty array. The stream is wrapped when needed because bytes are read
	 * one at a time.
	 */
	public static byte[] readStream(int contentLength, InputStream inputStreamFirst) throws IOException {
		
		if (inputStreamFirst == null) {
			Syslog.e("stream is null");
			return new byte[0];
		}
		
		InputStream inputStream = inputStreamFirst;
		if (!(inputStreamFirst instanceof BufferedInputStream)) {
			inputStream = new BufferedInputStream(inputStream);
		}
		
		
		int n = 0;
		int count = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((n = inputStream.read()) >= 0) {
			baos.write(n);
			
			count++;
			if (contentLength > 0 && count >= contentLength) {
				break;
			}
		}
		baos.close();
		
		return baos.toByteArray();
	}

	/**
     * uploads a set of bytes as the stream as a file
	 * @param urlPage - not including service host
	 * @param filename -
	 * @param bytes
	 * @throws IOException
	 */
	@Deprecated
	public void uploadData(String urlPage, String filename, byte[] bytes, String...extraHeaders) throws IOException {

		// Headers are added before the body is written, because request properties cannot be
		// changed after getOutputStream opens the connection.
		HttpURLConnection connection = openUploadConnection(getUrlForJsp(urlPage));
		Syslog.d("uploading url=" + url);
		
		Syslog.d("uploading Content-Type=image/binary ContentLength=" + bytes.length);
		
		addDefaultFileUploadHeaders(connection, filename, bytes.length);
		try {
			addExtraHeaders(connection, extraHeaders);
			connection.getOutputStream().write(bytes);
			processResponse(connection, true);
			Syslog.i("upload response:\n" + new String(response));
		} catch (SocketTimeoutException e) {
			resultCode = 501;
			throw e;
		} catch (SocketException e) {
			resultCode = 502;
			throw e;
		} catch (Exception e) {
			resultCode = 503;
			throw e;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * uses an input stream as the source - special handling to not load into memory
	 * this is for large files
	 * @param jspLocation
	 * @param recordKey
	 * @param inputStream
	 * @param contentLength
	 * @throws IOException
	 */
	public void uploadData(String jspLocation, String recordKey, InputStream inputStream, int contentLength, String... extraHeaders) throws IOException {
		
		// The Content-Length header is the caller's contentLength, but readStream copies the whole
		// stream. The two must agree for the request to be well formed.
		HttpURLConnection connection = openUploadConnection(getUrlForJsp(jspLocation));
		Syslog.d("uploading url=" + url);

		Syslog.d("uploading Content-Type=image/binary ContentLength=" + contentLength);

		addDefaultFileUploadHeaders(connection, recordKey, contentLength);
		try {
			addExtraHeaders(connection, extraHeaders);
			readStream(inputStream, connection.getOutputStream());
			processResponse(connection, true);
			Syslog.i("upload response:\n" + new String(response));
		} catch (SocketTimeoutException e) {
			resultCode = 501;
			throw e;
		} catch (SocketException e) {
			resultCode = 502;
			throw e;
		}catch (Exception e) {
			resultCode = 503;
			throw e;
		} finally {
			connection.disconnect();
		}
	}


    /**
     * These headers use setRequestProperty, so extra headers added afterwards with the same names
     * replace them.
     */
    private void addDefaultFileUploadHeaders(HttpURLConnection connection,
                                             String filename, int contentLength) {
        connection.setRequestProperty("Content-Type", "image/binary");
        connection.setRequestProperty("Content-Dsn", ControlData.getEmei());
        connection.setRequestProperty("Content-Length", "" + contentLength);
        connection.setRequestProperty("Content-Filename", filename);
    }


    public void uploadDataFile(File localFile, String jspLocation, HttpHandlerProgressCallBack processCallBack, String...extraHeaders) throws IOException {
        // Set early so that the log line below shows the target; openUploadConnection sets the
        // same value again.
        url = getUrlForJsp(jspLocation);
        // The long file length is narrowed to an int. readWriteStream then requires the file to
        // deliver exactly this many bytes, so a file that shrinks during the upload fails with
        // IllegalStateException.
        int contentLength = (int)localFile.length();
		Syslog.d("uploading Content-Type=image/binary ContentLength=" + contentLength + " local file " + localFile);
        HttpURLConnection connection = openUploadConnection(getUrlForJsp(jspLocation));
        BufferedFileInputStream  inputStream = null;
        Syslog.d("uploading url=" + url);

        try {
            inputStream = new BufferedFileInputStream(localFile);
            addDefaultFileUploadHeaders(connection, localFile.getName(), contentLength);
            addExtraHeaders(connection, extraHeaders);
            readWriteStream(contentLength, inputStream, connection.getOutputStream(), processCallBack);
            processResponse(connection, true);
            Syslog.i("upload response:\n" + new String(response));
        } catch (SocketTimeoutException e) {
            resultCode = 501;
            throw e;
        } catch (SocketException e) {
            resultCode = 502;
            throw e;
        }catch (Exception e) {
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
            if (inputStream!= null) {
                inputStream.close();
            }
        }
    }

    /**
     * uploads bytes as the data stream
     * @param jspLocation
     * @param recordKey
     * @param data
     * @param extraHeaders
     * @throws Exception
     */
    public void uploadDataFile(String jspLocation, String recordKey, byte[] data, String...extraHeaders) throws Exception {

        HttpURLConnection connection = openUploadConnection(getUrlForJsp(jspLocation));
        int contentLength = data.length;
        Syslog.d("uploading url=" + url);

        Syslog.d("uploading Content-Type=image/binary ContentLength=" + contentLength + " binary data");
        try {
            // The Content-Length header carries the compressed size, and the extra header lzw=true
            // marks the body as gzip data. That header is set after the caller's headers, so it
            // overrides any caller-supplied lzw key.
            if (useLzw) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(baos);
                gz.write(data);
                gz.finish();
                gz.close();
                data = baos.toByteArray();
                addDefaultFileUploadHeaders(connection, recordKey, data.length);
                addExtraHeaders(connection, extraHeaders );
                addExtraHeaders(connection,
                        "lzw", "true");
                connection.getOutputStream().write(data);
            } else {
                addDefaultFileUploadHeaders(connection, recordKey, contentLength);
                addExtraHeaders(connection, extraHeaders );
                connection.getOutputStream().write(data);
            }
            processResponse(connection, true);
        } catch (SocketTimeoutException e) {
            resultCode = 501;
            throw e;
        } catch (SocketException e) {
            resultCode = 502;
            throw e;
        }catch (Exception e) {
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unlike doPostError, this serialises with toJSON() and logs only a hex sample of the
     * response. Request bodies are logged only when debugEnabled is set, and a body over 1000
     * bytes is logged by its size alone.
     */
    public void doPostUrl(String urlString, PropertyData data) throws IOException {
        HttpURLConnection connection = openConnection(urlString);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        connection.setRequestMethod("POST");

        final byte[] requestBytes = data.toJSON().getBytes();
        try {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (debugEnabled) {
                if (requestBytes.length > 1000) {
                    Syslog.d("#======================================================================================================\n# doPost url=" + fixLocalUrl(urlString) +"\n#======================================================================================================\ndata is too long " +
                            "" +
                            "to log size=" + requestBytes.length);
                } else {
                    Syslog.d("\n#======================================================================================================\n# doPost url=" + fixLocalUrl(urlString) +"\n#======================================================================================================\n" + new String(requestBytes));
                }
            }
            connection.getOutputStream().write(requestBytes);
            processResponse(connection, false);
        } catch (SocketTimeoutException e) {
            Syslog.e(e +  " timeout: " + fixLocalUrl(urlString));
            resultCode = 501;
            throw e;
        } catch (SocketException e) {
            resultCode = 502;
            Syslog.e(e + " connection failed to " + fixLocalUrl(urlString));
            throw e;
        } catch (Exception e) {
            Syslog.e(e + " connection failed to " + fixLocalUrl(urlString));
            // Goes to standard output as well as Syslog, so the failing request body is visible
            // even when debug logging is off.
            System.out.println("request data = " + new String(requestBytes));
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The replacement changes only the text written to the logs; the request itself still uses the
     * original URL.
     */
    public static String fixLocalUrl(String urlString) {
        if (urlString != null) {
            return urlString.replace("10.0.2.2:", "localhost:");
        }
        return null;
    }

    /**
     * downloads a file into the response, decompressing it when it is gzip data and lzw is enabled
     * @param urlPage
     * @param localFileName
     * @throws IOException
     */
    public void downLoadFile(String urlPage, String localFileName, String...extraHeaders) throws IOException {

        // localFileName is only logged. The downloaded bytes stay in memory in response for the
        // caller to read through getBytes.
        HttpURLConnection connection = openUploadConnection(getUrlForJsp(urlPage));
        Syslog.d("downloading url=" + url);

        Syslog.d("downloading Content-Type=image/binary local file " + localFileName);
        try {
            processResponse(connection, true);
            // Decompression happens only when lzw is enabled and the body starts with the gzip
            // magic bytes, so a plain response passes through unchanged.
            if (useLzw) {
                if (isLzwMagic(response)) {
                    ByteArrayInputStream  bais = new ByteArrayInputStream(response);
                    GZIPInputStream gz = new GZIPInputStream(bais);
                    response = readStream(-1, gz);
                }
            }
        } catch (SocketTimeoutException e) {
            resultCode = 501;
            throw e;
        } catch (SocketException e) {
            resultCode = 502;
            throw e;
        }catch (Exception e) {
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
        }
    }


    /**
     * downloads a file as a stream to data - this is typically suitable when the file is small
     * @param urlPage
     * @param data
     * @throws IOException
     */
    @Deprecated
    public void downLoadFile(String urlPage, PropertyData data) throws IOException {

        HttpURLConnection connection = openUploadConnection(getUrlForJsp(urlPage));
        connection.setDoOutput(true);
        // A signature is added only when none is present, so a signature the caller has already
        // set is sent as it is.
        if (StringUtil.isEmpty(data.getSignature())) {
            data.setSignature();
        }
        byte[] requestData = data.toJSON(true).getBytes();
        try {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Syslog.d("\n#======================================================================================================\n# downLoadFile url=" + url +"\n#======================================================================================================\n" + new String(requestData));
            connection.setRequestMethod("POST");
            connection.getOutputStream().write(requestData);
            processResponse(connection, false);
            // Unlike the overload above, this overload decompresses whenever the gzip magic is
            // present, regardless of useLzw.
            if (isLzwMagic(response)) {
                ByteArrayInputStream  bais = new ByteArrayInputStream(response);
                GZIPInputStream gz = new GZIPInputStream(bais);
                response = readStream(-1, gz);
                Syslog.d("decompressed LZW, new contentLength=" + response.length);
            }
        } catch (SocketTimeoutException e) {
            Syslog.e("timeout: " + url);
            resultCode = 501;
			throw e;
		} catch (SocketException e) {
			resultCode = 502;
			throw e;
		} catch (Exception e) {
            System.out.println("request data = " + new String(requestData));
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
        }

    }


    /**
     * The response body is streamed straight into os without being held in response. A status
     * other than 200 is raised as an IOException before any body bytes are copied.
     */
    public void downLoadFile(String urlPage, PropertyData data, OutputStream os) throws IOException {
        HttpURLConnection connection = openUploadConnection(getUrlForJsp(urlPage));
        connection.setDoOutput(true);
        if (StringUtil.isEmpty(data.getSignature())) {
            data.setSignature();
        }
        byte[] requestData = data.toJSON(true).getBytes();
        try {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Syslog.d("\n#======================================================================================================\n# downLoadFile url=" + url +"\n#======================================================================================================\n" + new String(requestData));
            connection.setRequestMethod("POST");
            connection.getOutputStream().write(requestData);
            resultCode = connection.getResponseCode();
            if (resultCode != SUCCESS) {
                throw new IOException("resultCode=" + resultCode + " Failed to download from the requested URL " + url + "\n" + data);
            }
            readStream(connection.getInputStream(), os);
        } catch (SocketTimeoutException e) {
            Syslog.e("timeout: " + url);
            resultCode = 501;
            throw e;
        } catch (SocketException e) {
            resultCode = 502;
            throw e;
        } catch (Exception e) {
            System.out.println("request data = " + new String(requestData));
            resultCode = 503;
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Tests for the two gzip header bytes, 0x1f 0x8b. It needs more than two bytes, so a response
     * of length 2 or less is never treated as compressed.
     */
    private static boolean isLzwMagic(byte[] response) {
        return response.length > 2 && response[0] == 0x1f && response[1] == (byte)0x8b;
	}

    /**
     * A null or empty list adds nothing, and an odd count throws. A null value is sent as the text
     * "null", and a repeated key keeps its last value.
     */
    private void addExtraHeaders(HttpURLConnection connection,
                                 String... extraHeaders) {
        if (extraHeaders == null || extraHeaders.length == 0) {
            return;
        }
        if (extraHeaders.length % 2 != 0) {
            throw new IllegalStateException("extra headers must be and even number size list - key value pairs got size=" + extraHeaders.length);
        }
        for (int i = 0; i < extraHeaders.length; i+=2) {
            connection.setRequestProperty(extraHeaders[i], String.valueOf(extraHeaders[i+1]));
        }
    }

	@Deprecated
	public void uploadDataUsingMultiPartDivider(String jspLocation, String filename, byte[] bytes, String...extraHeaders) throws Exception {

		HttpURLConnection connection = openUploadConnection(getUrlForJsp(jspLocation));
		PrintWriter writer = null;
		try {
			
			Syslog.d("uploading multipart " + url);
			
			// The boundary is the current time in hex, so two uploads started in the same
			// millisecond share the same boundary.
			String boundary = Long.toHexString(System.currentTimeMillis());
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Content-Dsn", ControlData.getEmei());
			
			writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
			writer.println("--" + boundary);
			writer.println("Content-Disposition: form-data; name=\"picture\"; filename=\"" + filename + "\"");
			writer.println("Content-Type: image/jpeg");
			writer.println("Content-Length: " + bytes.length);
			writer.println();
			// The writer is flushed before the raw bytes go to the same output stream, so the part
			// headers come first. The second flush then sends the closing boundary after the
			// bytes.
			writer.flush();
			connection.getOutputStream().write(bytes);
			writer.println();
			writer.println("--" + boundary + "--");
			writer.flush();
			
			processResponse(connection, true);
			Syslog.i("upload response:\n" + new String(response));
		} finally { 
			if (writer != null) {
				writer.close();
			}
			connection.disconnect();
		}
	}

	/**
	 * Records the status and then reads the body, capped at the Content-Length when one is given.
	 * Any status of 500 or more forces the full body to be logged. When no length is given and the
	 * body is not empty, only its size is logged. Otherwise the full body is logged, or, when
	 * logging was not requested, a hex sample of its first 8 bytes.
	 */
	private void processResponse(HttpURLConnection connection, boolean showResponseData) throws IOException {
		
		try {
			resultCode = connection.getResponseCode();
			int contentLength = connection.getContentLength();
			long elapsedTime = (System.currentTimeMillis() - startTimeMs);
			
			if (resultCode >= 500) {
				showResponseData = true;
			}
			
			response = readStream(contentLength, connection.getInputStream());
			if (showResponseData) {
                if (contentLength < 0 && response.length > 0) {
                    Syslog.d("\n" + "  resultCode=" + resultCode + " length=" + response.length + " elapsedTime=" + elapsedTime + " ms\n  url=" + url + "\n  response: present but not logging data b/c too long");

                } else {
                    Syslog.d("\n" + "  resultCode=" + resultCode + " length=" + contentLength + " elapsedTime=" + elapsedTime + " ms\n  url=" + url + "\n  response:\n" + new String(response));
                }
			} else {
				Syslog.d("\n" + "  resultCode=" + resultCode + " length=" + response.length + " elapsedTime=" + elapsedTime + " ms\n  url=" + url + "\n  response: [" + getSampleResponseBytes(8) + "...]");
			}
		} catch (IOException e) {
			
			// Every IOException is stored in exception and rethrown. A FileNotFoundException is
			// only logged. A connect failure or timeout sets resultCode to 520. For other errors,
			// the server's error stream is read into response, so callers can still read the error
			// body through getBytes.
			int contentLength = connection.getContentLength();
			exception = e;
			
			if (e instanceof FileNotFoundException) {
				Syslog.e(e.toString());
			} else if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
				resultCode = 520;
				Syslog.e(e + " url=" + url);
				
			} else { // other errors - try to read the server's error stream
				Syslog.s(e);
				InputStream inputStream = connection.getErrorStream();
				if (inputStream != null) {
					response = readStream(contentLength, inputStream);
					Syslog.e("[" + new String(response) + "]");
				} else {
					Syslog.e("error stream is null - unable to recover error from server");
				}
			}
			
			throw e;
		}
	}

	/**
	 * Gives up to max bytes as lower-case hex separated by spaces; for example, the bytes 0x7b and
	 * 0x22 give "7b 22". An empty response gives an empty string.
	 */
	private String getSampleResponseBytes(int max) {
		
		StringBuilder sb = new StringBuilder();
		if (max > response.length) {
			max = response.length;
		}
		for (int i = 0; i < max; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02x",(response[i]&0xff)));
		}
		return sb.toString();
	}

	/**
	 * Replaces the bytes that getBytes, toString and toPropertiesData later use.
	 */
	protected void setResponse(byte[] bytes) {
		this.response = bytes;
	}
	
	public byte[] getBytes() {
		return response;
	}
	
	public String getBytesAsString() {
		return new String(response);
	}

	/**
	 * Parses the body only after a 200 response. Otherwise, and whenever parsing throws, it logs
	 * and returns an empty PropertyData instead of throwing.
	 */
	public PropertyData toPropertiesData() {

		PropertyData data;
		try {
			if (resultCode == SUCCESS) {
				data = new PropertyData(getBytes());
			} else {
				Syslog.w("cannot get properties - result code=" + resultCode);
				data = new PropertyData();
			}
		} catch (Exception e) {
            // anything connected to a network connection can throw an exception so we report everything
			Syslog.e(e);
			data = new PropertyData();
		}
		
		return data;
	}
	
	/**
	 * Checks the status first, so a failed request throws an IOException and does not return an
	 * empty object. A body whose signature fails verification is logged and rejected with
	 * InvalidSignatureException.
	 */
	public PropertyData toPropertiesDataValidateSignature() throws IOException {
		
		if (resultCode != SUCCESS) {
			String err = "cannot get properties - result code=" +  resultCode;
			Syslog.w(err);
			throw new IOException(err);
		}
		
		PropertyData data = toPropertiesData();
		if (!data.verifySignature()) {
			Syslog.d(data.toJSON(true));
			throw new InvalidSignatureException("invalid signature " + data.toJSON(true));
		}
		
		return data;
	}

	@Override
	public String toString() {
		// Decodes the whole response with the platform charset, so large binary responses produce
		// long, unreadable text.
		return "ResultCode=" + resultCode +
		" RequestUrl=" + url +
		"\ndata=[" +
		new String(response) + "]";
	}

	public String getServiceHost() {
		return serviceHost;
	}

	/**
	 * defaults to true
	 * @param b
	 */
	public void setUseLzw(boolean b) {
		// Read by uploadDataFile with a byte array and by downLoadFile with a file name when each
		// call runs; the other download overloads decompress whatever this is set to.
		useLzw = b;
	}
	
}
