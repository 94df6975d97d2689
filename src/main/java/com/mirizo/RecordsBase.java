package com.mirizo;

/**
 * An EEPROM address range, start and end as given.
 */
public class RecordsBase {

	protected final int startAddress;
	protected final int endAddress;

	public RecordsBase(int startAddress, int endAddress) {
		this.startAddress = startAddress;
		this.endAddress = endAddress;
	}
}
