/*
 * Defines the settings and entry point of a drive report builder. Callers set the records, rate
 * data, filters and output options, then call createReport with a sequence of column flags and an
 * image source. Column constants are single-bit values, while report content constants are plain
 * sequential numbers.
 */
package com.solvenix.mileagetracker.report;

import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.ui.TaskController;

import java.io.IOException;
import java.util.List;

public interface ReportGenerator {

	int MAX_CHAR_PER_CHOPPED_LINE = 32;

	
	/**
	 * Each column constant is a distinct bit, so several can be combined with bitwise OR and
	 * tested with AND. For example, COLUMN_DATE_ONLY | COLUMN_DISTANCE gives 0x11.
	 */
	int COLUMN_DATE_ONLY = 0x01;
	int COLUMN_DATE_AND_TIME = 0x02;
	int COLUMN_ADDRESS_FROM_TO = 0x04;
	int COLUMN_DURATION = 0x08;
	int COLUMN_DISTANCE = 0x010;
	int COLUMN_CATEGORY = 0x020;
	int COLUMN_MILEAGE_EXPENSE = 0x080;
	int COLUMN_TOLLS = 0x4000;
	int COLUMN_TRIGGER = 0x0100;
	int COLUMN_VEHICLE_NAME = 0x0200;
	int COLUMN_TOTAL_EXPENSE = 0x10000;
	int COLUMN_PARKING = 0x0400;
	int COLUMN__DRIVE_NOTE = 0x0800;
	int COLUMN_MILEAGE_RATE = 0x01000;
	int COLUMN_ODOMETER_START_STOP = 0x02000;
	int COLUMN_LINE_NUMBER= 0x08000;

	/**
	 * 0x40 is a bit that no other column constant uses, so it combines with the rest without
	 * collision.
	 */
	int COLUMN_ADDRESS_FROM_TO_CHOPPED= 0x40;


	/**
	 * These run from 1 to 7 rather than being bits, so each names one choice. OR-ing two of them
	 * is ambiguous: 1 | 2 equals REPORT_CONTENT_SUMMARY.
	 */
	int REPORT_CONTENT_SEPARATE_CATEGORIES =1;
	int REPORT_CONTENT_REVERSE_ORDER_DATE = 2;
	int REPORT_CONTENT_SUMMARY= 3;
	int REPORT_CONTENT_LINE_ITEM = 4;
	int REPORT_CONTENT_FULL_DETAILS = 5;
	int REPORT_CONTENT_FULL_DETAILS_AND_MAPS= 6;
	int REPORT_CONTENT_SEPARATE_VEHICLES= 7;

	void setImageLogo(byte[] imageLogo);

	void createReport(TaskController taskController, int[] columnSequence, ImageProvider imageProvider) throws IOException;

	void setRegionTaxYears(List<MileageRateData> regionAndYears);

	void setFilterKeywords(String filterKeywords);

	void setGenerateSummary(boolean summary);

	void setGenerateLineItem(boolean lineItem);

	void setGenerateMapDetail(boolean mapDetail);

	void setRecords(List<DriveIndexRecord> records);

	void setIncludeMaps(boolean includeMaps);

	void setUseImperial(boolean useImperial);

}
