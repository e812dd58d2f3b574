/*
 * CSV characters: fields split on comma, lines on newline, fields enclosed in double quotes.
 */
package com.solvenix.datatools.csv;

/** constants for CSV handling
 */
public interface CSVConstants {
	char Tick = '\'';
	char Quote = '"';
	char Comma = ',';
	char Newline = '\n';
	
	char FieldSeparator = Comma;
	char LineSeparator = Newline;
	char FieldEncloser = Quote;
}
