package com.solvenix.datatools.bcsv;

/**
 * Returned by a DBSelectFunction to tell the scan whether to go on.
 */
public enum DBScan {
	Continue,
	Found_Terminate,
	NotFound_Terminate
}
