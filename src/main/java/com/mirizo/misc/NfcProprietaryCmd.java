/*
 * Defines byte values and buffer positions for a proprietary NFC exchange: a fixed header byte,
 * sub-header IDs, one request code per operation, the layout of each request packet and the status
 * codes returned. Every request block repeats the same five-byte layout, with the model name at 0,
 * the command at 1, the length at 2, the status at 3 and the CRC at 4, so code that builds or
 * parses one packet can treat the others alike. Success is 0 in every status group, and the PD&TP
 * group adds failure codes 1 to 3.
 */
package com.mirizo.misc;

public final class NfcProprietaryCmd {
	
	// NFC HF command IDs
	// @ Header ID
	public static final byte NFC_HF_CMD_HEADER_ID = -64;
	// @ Sub header ID
	public static final byte NFC_HF_CMD_ID_DATA_TX_INIT = -47;
	public static final byte NFC_HF_CMD_ID_DATA_RX_INIT = -46;
	public static final byte NFC_HF_CMD_ID_REFLECT = -45;
	public static final byte NFC_HF_CMD_ID_DATA_TX = -44;
	public static final byte NFC_HF_CMD_ID_DATA_RX = -43;
	public static final byte NFC_HF_CMD_ID_DATA_TERMINATE = -42;
	// @ Request
	public static final byte NFC_HF_CMD_ID_DATA_SIGMA_RQST = -48;
	
		// SETTING DATA //
	
	// @ Set BC ROX 6.0 settings
	public static final byte SET_BC_ROX6_SETTING_DATA_RQST_CMD = 0xC;
	// request command layout
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	/**
	 * This layout is identical in every command block below; only the constant names and the
	 * command code placed at index 1 change.
	 */
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_IDX = 0x1;
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_LEN_IDX = 0x2;
	/**
	 * A length of 1 matches the single byte between the length at index 2 and the CRC at index 4,
	 * which is the status at index 3.
	 */
	public static final byte SET_BC_ROX6_SETTING_DATA_RQST_CMD_LEN = 0x1;
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_CRC_IDX = 0x4;
	/**
	 * Packet size is the CRC index plus one, so the CRC is the final byte and a 5-byte buffer
	 * holds indexes 0 through 4.
	 */
	public static final int SET_BC_ROX6_SETTING_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte SET_BC_ROX6_SETTING_DATA_CMD_STATUS_OK = 0x0;
	
	
	
	
	
		// BC SIGMA TRANSFER //
	
	// @ Get BC trip data
	public static final byte GET_BC_TRIP_DATA_RQST_CMD = 0x3;
	// request command layout
	public static final int GET_BC_TRIP_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int GET_BC_TRIP_DATA_RQST_CMD_IDX = 0x1;
	public static final int GET_BC_TRIP_DATA_RQST_CMD_LEN_IDX = 0x2;
	public static final byte GET_BC_TRIP_DATA_RQST_CMD_LEN = 0x1;
	public static final int GET_BC_TRIP_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int GET_BC_TRIP_DATA_RQST_CMD_CRC_IDX = 0x4;
	public static final int GET_BC_TRIP_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte GET_BC_TRIP_DATA_CMD_STATUS_OK = 0x0;
	
	// @ Get BC all log data
	public static final byte GET_BC_ALL_LOG_DATA_RQST_CMD = 0xF;
	// request command layout
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_IDX = 0x1;
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_LEN_IDX = 0x2;
	public static final byte GET_BC_ALL_LOG_DATA_RQST_CMD_LEN = 0x1;
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_CRC_IDX = 0x4;
	public static final int GET_BC_ALL_LOG_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte GET_BC_ALL_LOG_DATA_CMD_STATUS_OK = 0x0;
	
	// @ Clear overall rotation
	public static final byte CLEAR_OVERALL_ROTATION_RQST_CMD = 0xF;
	// request command layout
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_IDX = 0x1;
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_LEN_IDX = 0x2;
	public static final byte CLEAR_OVERALL_ROTATION_RQST_CMD_LEN = 0x1;
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_STATUS_IDX = 0x3;
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_CRC_IDX = 0x4;
	public static final int CLEAR_OVERALL_ROTATION_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte CLEAR_OVERALL_ROTATION_CMD_STATUS_OK = 0;
	
	// @ Get BC setting data
	public static final byte GET_BC_SETTING_DATA_RQST_CMD = 0xA;
	// request command layout
	public static final int GET_BC_SETTING_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int GET_BC_SETTING_DATA_RQST_CMD_IDX = 0x1;
	public static final int GET_BC_SETTING_DATA_RQST_CMD_LEN_IDX = 0x2;
	public static final byte GET_BC_SETTING_DATA_RQST_CMD_LEN = 0x1;
	public static final int GET_BC_SETTING_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int GET_BC_SETTING_DATA_RQST_CMD_CRC_IDX = 0x4;
	public static final int GET_BC_SETTING_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte GET_BC_SETTING_DATA_CMD_STATUS_OK = 0x0;
	
		// LIGHTING SIGMA TRANSFER //
	
	// @ Get Lighting operation data
	public static final byte GET_LIGHIING_OP_DATA_RQST_CMD = 0x3;
	// request command layout
	public static final int GET_LIGHIING_OP_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int GET_LIGHIING_OP_DATA_RQST_CMD_IDX = 0x1;
	public static final int GET_LIGHIING_OP__DATA_RQST_CMD_LEN_IDX = 0x2;
	public static final byte GET_LIGHIING_OP_DATA_RQST_CMD_LEN = 0x1;
	public static final int GET_LIGHIING_OP_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int GET_LIGHIING_OP_DATA_RQST_CMD_CRC_IDX = 0x4;
	public static final int GET_LIGHIING_OP_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte GET_LIGHIING_OP_DATA_CMD_STATUS_OK = 0x0;
	
	
		// SIGMA TRANSFER //
	
	// @ Write EEPROM Data
	public static final byte WRITE_EEPROM_DATA_RQST_CMD = 0xB;
	// request command layout
	public static final int WRITE_EEPROM_DATA_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int WRITE_EEPROM_DATA_RQST_CMD_IDX = 0x1;
	public static final int WRITE_EEPROM_DATA_RQST_CMD_LEN_IDX = 0x2;
	public static final byte WRITE_EEPROM_DATA_RQST_CMD_LEN = 0x1;
	public static final int WRITE_EEPROM_DATA_RQST_CMD_STATUS_IDX = 0x3;
	public static final int WRITE_EEPROM_DATA_RQST_CMD_CRC_IDX = 0x4;
	public static final int WRITE_EEPROM_DATA_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte WRITE_EEPROM_DATA_CMD_STATUS_OK = 0;
	
	// @ Set AS3953 NDEF message command
	public static final byte SET_AS3953_NDEF_MSG_RQST_CMD = 0xE;
	// request command layout
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_MODEL_NAME_IDX = 0;
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_IDX = 0x1;
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_LEN_IDX = 0x2;
	public static final byte SET_AS3953_NDEF_MSG_RQST_CMD_LEN = 0x1;
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_STATUS_IDX = 0x3;
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_CRC_IDX = 0x4;
	public static final int SET_AS3953_NDEF_MSG_RQST_CMD_PACKET_SIZE = 0x5;
	// command status
	public static final byte SET_AS3953_NDEF_MSG_CMD_STATUS_OK = 0;
	
	// @ Set Sigma data command
	public static final int SET_SIGMA_DATA_RQST_CMD_STATUS_IDX = 3;
	// command status
	public static final byte SET_SIGMA_DATA_CMD_STATUS_OK = 0;
	
	// @ Get Sigma data command
	public static final int GET_SIGMA_DATA_RQST_CMD_STATUS_IDX = 3;
	public static final byte GET_SIGMA_DATA_CMD_STATUS_OK = 0;
	
		// PD&TP //
	
	public static final byte SIGMA_PDTP_RQST_CMD_CRC_START_IDX = 0;
	public static final byte SIGMA_PDTP_RQST_CMD_PRODUCT_TYPE_OFFSET = 1;
	// command data
	public static final byte SIGMA_PDTP_RQST_CMD_CRC_BIT = 0;  // bit 0
	public static final byte SIGMA_PDTP_RQST_CMD_CRC_LAST_BYTE_BIT_MASK_BIT = 0;
	/**
	 * Masking with 0x06 keeps bits 1 and 2; shifted right by one the result ranges from 0 to 3,
	 * the same range as the product-type codes in Constant, for example 0x05 & 0x06 = 0x04, and
	 * 0x04 >> 1 = 2.
	 */
	public static final byte SIGMA_PDTP_RQST_CMD_PRODUCT_TYPE_BIT_MASK = (byte) 0x6; // bit 1 ~ 2
	/**
	 * The cast is needed because 0xFF is 255, outside byte range; as a byte the mask is -1 and
	 * keeps all eight bits when applied.
	 */
	public static final byte SIGMA_PDTP_RQST_CMD_CRC_BIT_MASK = (byte) 0xFF;
	
	// command status
	public static final byte SIGMA_PDTP_CMD_STATUS_UNMATCHED_PRODUCT_TYPE = 1;
	public static final byte SIGMA_PDTP_CMD_STATUS_UNMATCHED_PRODCUT_MODEL = 2;
	public static final byte SIGMA_PDTP_CMD_STATUS_EEPROM_ACCESS_FAIL = 3;
}
