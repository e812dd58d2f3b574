package com.solvenix.mileagetracker.data;

/**
 * How DriveDataManager.mergeIndex applies records to the drive index.
 */
public enum MergeOperation {
    ADD, MODIFY, DELETE
}
