/*
 * Holds compile-time switches and shared constants: feature flags, enable and change markers,
 * EEPROM user-data indexes, product-type codes, bit positions, and keys and result values passed
 * between activities. Nothing is computed here; every field is a static final literal or another
 * constant from this class, so its value is inlined wherever it is read.
 */
package com.mirizo.misc;

public final class Constant {
	
	/**
	 * These booleans are constant expressions, so an if on one of them is settled at compile time
	 * and a branch guarded only by a false flag is left out of the compiled code; changing a flag
	 * needs a rebuild of every class that reads it.
	 */
	public static final boolean SIGMA_CHECKSUM_ENABLE = true;
	
	public static final boolean SIGMA_WRITE_DUMMY_EEPROM_ENABLE = false;
	
	public static final boolean SIGMA_WRITE_DUMMY_EEPROM_BC_ENABLE = true;
	
	public static final boolean SIGMA_WRITE_DUMMY_EEPROM_LIGHTING_ENABLE = false;
	
	public static final int SIGMA_USER_DATA_BLOCK = 16;
		
	/**
	 * Disable and unchanged share 0, and enable and changed share 1, so a stored byte alone cannot
	 * show which of the two pairs it was written with.
	 */
	public static final byte SIGMA_SETTING_DISABLE = 0;
	public static final byte SIGMA_SETTING_ENABLE = 1;
	public static final byte SIGMA_SETTING_UNCHANGED = 0;
	public static final byte SIGMA_SETTING_CHANGED = 1;
	
	public static final boolean WRITE_SETTING_ALWAYS_ALLOW = true;
	public static final boolean WRITE_POWER_PARAMETER_SETTING_ENABLE = false;
	
	public static final byte SIGMA_SETTING_OFF = 0;
	public static final byte SIGMA_SETTING_ON = 1;
	
	public static final boolean SIGMA_NDEF_MESSAGE_DEMO = true;
	
	// EEPROM CRC checksum
	public static final int SIGMA_WRITE_EEPROM_CRC_START_IDX = 1;
	/**
	 * The two start indexes differ by one: the EEPROM one skips element 0, while the FIFO one
	 * includes it.
	 */
	public static final int SIGMA_WRITE_FIFO_CRC_START_IDX = 0;
	
	// EEPROM user data setting address
	public static final int EEPROM_USER_DATA_ADDR_05 = 0;
	/**
	 * Each index equals the hex suffix of its name minus 5, for example ADDR_0A is 0x0A - 5 = 5
	 * and ADDR_1F is 0x1F - 5 = 26, giving 27 consecutive indexes from 0.
	 */
	public static final int EEPROM_USER_DATA_ADDR_06 = 1;
	public static final int EEPROM_USER_DATA_ADDR_07 = 2;
	public static final int EEPROM_USER_DATA_ADDR_08 = 3;
	public static final int EEPROM_USER_DATA_ADDR_09 = 4;
	public static final int EEPROM_USER_DATA_ADDR_0A = 5;
	public static final int EEPROM_USER_DATA_ADDR_0B = 6;
	public static final int EEPROM_USER_DATA_ADDR_0C = 7;
	public static final int EEPROM_USER_DATA_ADDR_0D = 8;
	public static final int EEPROM_USER_DATA_ADDR_0E = 9;
	public static final int EEPROM_USER_DATA_ADDR_0F = 10;
	public static final int EEPROM_USER_DATA_ADDR_10 = 11;
	public static final int EEPROM_USER_DATA_ADDR_11 = 12;
	public static final int EEPROM_USER_DATA_ADDR_12 = 13;
	public static final int EEPROM_USER_DATA_ADDR_13 = 14;
	public static final int EEPROM_USER_DATA_ADDR_14 = 15;
	public static final int EEPROM_USER_DATA_ADDR_15 = 16;
	public static final int EEPROM_USER_DATA_ADDR_16 = 17;
	public static final int EEPROM_USER_DATA_ADDR_17 = 18;
	public static final int EEPROM_USER_DATA_ADDR_18 = 19;
	public static final int EEPROM_USER_DATA_ADDR_19 = 20;
	public static final int EEPROM_USER_DATA_ADDR_1A = 21;
	public static final int EEPROM_USER_DATA_ADDR_1B = 22;
	public static final int EEPROM_USER_DATA_ADDR_1C = 23;
	public static final int EEPROM_USER_DATA_ADDR_1D = 24;
	public static final int EEPROM_USER_DATA_ADDR_1E = 25;
	public static final int EEPROM_USER_DATA_ADDR_1F = 26;
	
	// EEPROM user data word size
	public static final int EEPROM_USER_DATA_WORD_SIZE = 4;
	
	// EditText Field value type
	public static final byte SIGMA_EDIT_TEXT_FIELD_VALUE_TYPE_INTEGER = 1;
	public static final byte SIGMA_EDIT_TEXT_FIELD_VALUE_TYPE_STRING = 2;
	
	// PD&TP product type definition	
	public static final byte SIGMA_PRODUCT_TYPE_BIT_MASK = 0x0F;
	/**
	 * The cast is required because 0xFF is 255, outside byte range, so the stored value is -1;
	 * masking it with 0x0F gives 0x0F, which equals none of the type codes 0 to 3.
	 */
	public static final byte SIGMA_PRODUCT_TYPE_NULL = (byte) 0xFF;
	public static final byte SIGMA_PRODUCT_TYPE_BC = 0;
	public static final byte SIGMA_PRODUCT_TYPE_WATCH = 1;
	public static final byte SIGMA_PRODUCT_TYPE_LIGHTING = 2;
	public static final byte SIGMA_PRODUCT_TYPE_ALL = 3;
	
	// Bit positions within a byte
	public static final byte SIGMA_BYTE_BIT_0 = 0;
	public static final byte SIGMA_BYTE_BIT_1 = 1;
	public static final byte SIGMA_BYTE_BIT_2 = 2;
	public static final byte SIGMA_BYTE_BIT_3 = 3;
	public static final byte SIGMA_BYTE_BIT_4 = 4;
	public static final byte SIGMA_BYTE_BIT_5 = 5;
	public static final byte SIGMA_BYTE_BIT_6 = 6;
	public static final byte SIGMA_BYTE_BIT_7 = 7;
	
	/**
	 * As a bit position, 1 corresponds to the mask 1 << 1 = 0x02.
	 */
	public static final byte SIGMA_CHECKSUM_BIT_SET = SIGMA_BYTE_BIT_1;
	
	// Intent keys
	public static final String SIGMA_PRODUCT_TYPE_INTENT_KEY = "productType";
	public static final String SIGMA_PRODUCT_MODEL_INTENT_KEY = "productModel";
	
	// Result for activities
	public static final String WRITE_SETTING_ACTIVITY_INTENT_KEY_RESULT = "write result";
	public static final String WRITE_SETTING_ACTIVITY_INTENT_WRITE_CANCEL = "write cancel";
	public static final String WRITE_SETTING_ACTIVITY_INTENT_WRITE_COMPLETE = "write complete";
	
	public static final int WRITE_SETTING_ACTIVITY_INTENT_RESULT_CODE = 1;
	/**
	 * The three return values 0, 1 and 2 are distinct, so one int can carry any of the outcomes.
	 */
	public static final int WRITE_SETTING_ACTIVITY_RET_NULL = 0;
	public static final int WRITE_SETTING_ACTIVITY_RET_WRITE_COMPLETE = 1;
	public static final int WRITE_SETTING_ACTIVITY_RET_WRITE_CANCEL = 2;
	
	// TopLine 2016 features
	public static final boolean TOPLINE_2016_PRODUCTION_TEST = false;
	/**
	 * Like the flags at the top, these and the transfer flags below are compile-time constants;
	 * with all three transfer flags false, code guarded only by them is not compiled in.
	 */
	public static final boolean TRAINING_LOG_SELECTION_FEATURE = true;
	public static final boolean TRAINING_LOG_PH_GUID_ENABLE = true;
	
	// AMS transfer
	public static final boolean AMS_BACKGROUND_IMAGE_ENABLE = false;
	public static final boolean AMS_PROPRIETARY_TRANSFER_PROTOCOL = false;
	public static final boolean AMS_TRANSFER_IMAGE_FEATURE_ENABLE = false;
}
