/*
 * Named log level constants, numbered 0 through 7 in declaration order.
 */
package com.solvenix.mileagetracker;

public interface SyslogLevels {
	int VERBOSE = 0;
	int DEBUG = 1;
	int INFO = 2;
	int BANNER = 3;
	int WARN = 4;
	int ERROR = 5;
	int EXCEPTION = 6;
	int FIXME = 7;
}
