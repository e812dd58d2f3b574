package com.solvenix.datatools.bcsv;

/**
 * Column type codes as stored in the database header (see DBSchema.readHeaders).
 */
public interface DBColumnTypes {
	int TYPE_STRING = 1;
	int TYPE_SHORT = 2;
	int TYPE_INT = 3;
	int TYPE_LONG = 4;
	int TYPE_DOUBLE = 5;
	int TYPE_FLOAT = 6;
	int TYPE_BOOLEAN = 7;
	int TYPE_DATE = 8;
}
