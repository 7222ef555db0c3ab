/*
 * Holds a free span's byte count and file position, and orders such records by byte count alone.
 */
package com.sun.database.util;

/**
 * Keeps availability information, sortable by space
 *
 */

public class AvailableRecord extends Sortable {

    private short count;
    private long offset;

    public AvailableRecord(short availSize, long xOffset) {
	count = availSize;
	offset = xOffset;
    }

    public short getBytesAvailable() {
	return count;
    }

    public long getFilePosition() {
	return offset;
    }

    @Override
    public int compareTo(Sortable r2) {
	AvailableRecord ar2 = (AvailableRecord) r2;
	// Both shorts widen to int, so the difference cannot overflow: 10 against 40 gives -30.
	return (count - (ar2.getBytesAvailable()));
    }
}
