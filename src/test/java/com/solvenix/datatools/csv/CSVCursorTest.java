/*
 * Robolectric tests of the CSV layer. TriggerRecord rows written through CSVCursor and
 * CSVFileWriter must read back with the same typed values. Values that need quoting, escaping or
 * line breaks, as well as empty and null values, must survive a write and read.
 * CSVCursor.getIsoDate must accept several date forms without dropping their time part.
 */
package com.solvenix.datatools.csv;

import com.solvenix.mileagetracker.data.TriggerRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CSVCursorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses in the JVM's default time zone, so every expected value is a local time.
	 */
	private static long localTime(String pattern, String text) throws Exception {
		return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
	}

	@Test
	public void recordsWrittenToCsvReadBackWithTypedValues() throws Exception {
		long entryDate = localTime("yyyy-MM-dd HH:mm:ss", "2017-03-05 14:30:15");
		File file = new File(tmp.getRoot(), "triggers.csv");
		CSVFileWriter writer = new CSVFileWriter(file);
		// The header row is written first; the reader below takes it from the first record.
		writer.write(TriggerRecord.headers);
		for (int i = 1; i <= 2; i++) {
			TriggerRecord record = new TriggerRecord();
			record.setVin("VIN " + i);
			// The comma inside the value forces the writer to quote it.
			record.setTrigger("engine, start");
			record.setMileage(1234.5 * i);
			// Each row is one minute apart: +60,000 ms for i = 1 and +120,000 ms for i = 2.
			record.setEntryDate(entryDate + i * 60000L);
			CSVCursor cursor = new CSVCursor(TriggerRecord.headers);
			record.writeToCursor(cursor);
			writer.write(cursor.getData());
		}
		writer.close();

		CSVFileReader reader = new CSVFileReader(file);
		List<String> header = reader.readRecord();
		for (int i = 1; i <= 2; i++) {
			// Each data row is paired with the header read from the file, so values are found by
			// column name.
			CSVCursor cursor = new CSVCursor(header, reader.readRecord());
			TriggerRecord record = new TriggerRecord();
			record.readFromCursor(cursor);
			assertEquals("VIN " + i, record.getVin());
			assertEquals("engine, start", record.getTrigger());
			assertEquals(1234.5 * i, record.getMileage(), 0);
			assertEquals(entryDate + i * 60000L, record.getEntryDate());
		}
		// readRecord returns null once the file is exhausted.
		assertEquals(null, reader.readRecord());
		reader.close();
	}

	/**
	 * Text the writer has to quote and escape reads back as it was written.
	 */
	@Test
	public void quotedAndEscapedTextReadsBackAsWritten() throws IOException {
		// The list includes a quote, backslashes, a line break, an empty string and a null. The
		// equality check requires "" and null to stay distinct after reading.
		List<String> values = Arrays.asList("say \"hi\"", "C:\\notes\\new", "two\nlines", "", null, "it's");
		File file = new File(tmp.getRoot(), "text.csv");
		CSVFileWriter writer = new CSVFileWriter(file);
		writer.write(values);
		writer.close();
		CSVFileReader reader = new CSVFileReader(file);
		assertEquals(values, reader.readRecord());
		reader.close();
	}

	/**
	 * Each accepted date form parses to its full time; a longer form must not lose its time to a
	 * shorter one.
	 */
	@Test
	public void dateTextsInEachAcceptedFormKeepTheirTime() throws Exception {
		CSVCursor cursor = new CSVCursor(Arrays.asList("a", "b", "c", "d", "e"),
				Arrays.asList("2016-03-05 10:30:15", "2016-03-05T10:30:15", "2016/03/05 10:30", "2016/03/05", "Mar 2016"));
		assertEquals(localTime("yyyy-MM-dd HH:mm:ss", "2016-03-05 10:30:15"), cursor.getIsoDate("a"));
		assertEquals(localTime("yyyy-MM-dd HH:mm:ss", "2016-03-05 10:30:15"), cursor.getIsoDate("b"));
		assertEquals(localTime("yyyy-MM-dd HH:mm", "2016-03-05 10:30"), cursor.getIsoDate("c"));
		assertEquals(localTime("yyyy-MM-dd", "2016-03-05"), cursor.getIsoDate("d"));
		assertEquals(localTime("yyyy-MM-dd", "2016-03-01"), cursor.getIsoDate("e"));
	}
}
