/*
 * Names three classifier steps: each constant indexes its label in titles, and order lists them as
 * arrival, departure, time of day.
 */
package com.solvenix.mileagetracker.task;

public interface ClassifierOrder {

	String[] titles = { "Arrival address if checked",
			"Departure address if checked", "Time of day classifier" };

	int DestinationAddressChecked = 0;
	int OriginAddressChecked = 1;
	int TimeOfDayClassifier = 2;

	int[] order = new int[] { DestinationAddressChecked, OriginAddressChecked,
			TimeOfDayClassifier };
}
