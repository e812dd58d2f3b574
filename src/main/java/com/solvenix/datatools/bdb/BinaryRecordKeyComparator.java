/*
 * Decides for one record of type T whether it matches, as a boolean.
 */
package com.solvenix.datatools.bdb;

public interface BinaryRecordKeyComparator<T> {

	public boolean compare(T record);

}
