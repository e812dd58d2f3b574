package com.solvenix.mileagetracker;

/**
 * defines the high level static values relating to the products
 */
public interface Product {
	/**
	 * Result codes: 0 means success, 1 means failure.
	 */
	public static final int SUCCESS_RESULT = 0;
	public static final int FAILURE_RESULT = 1;
	public static final String PRODUCT_NAME = "MilesforTax";
	public static final String SHORT_PRODUCT_NAME = "MilesforTax";
	public static final String PRODUCT_DIRECTORY = "mileage";
	public static final String EXCEPTION_LOG = "exceptions.log";
	public static final String APPLICATION_LOG = "application.log";

}
