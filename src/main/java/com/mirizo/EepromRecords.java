/*
 * Record range whose start and end addresses go straight to RecordsBase.
 */
package com.mirizo;

public class EepromRecords extends RecordsBase {

	public EepromRecords(int startAddress, int endAddress) {
		super(startAddress, endAddress);
	}
	
}
