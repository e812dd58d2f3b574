/*
 * Holds string-keyed values of any type as a plain HashMap.
 */
package com.solvenix.mileagetracker;

import java.util.HashMap;

public class ArgumentList extends HashMap<String, Object> {}
