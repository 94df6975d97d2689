/*
 * Turns a raw scan record into a JSON array with one object per AD structure, holding its type and
 * its data bytes. AdvPackageParser.splitAdStructures does the splitting; toJson only formats.
 */
package de.veldaren.bleane;

import de.veldaren.bleane.utils.AdvPackageParser;
import de.veldaren.bleane.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scan record's AD structures for ActionScript: each one's type and its data bytes as unsigned
 * numbers.
 */
public class ScanRecordParser {

	private final List<byte[]> structures;

	private ScanRecordParser(List<byte[]> structures) {
		this.structures = structures;
	}

	public static ScanRecordParser parseFromBytes(byte[] scanRecord) {
		return new ScanRecordParser(AdvPackageParser.splitAdStructures(scanRecord));
	}

	public String toJson() {
		JSONArray json = new JSONArray();
		try {
			for (byte[] structure : structures) {
				JSONArray data = new JSONArray();
				// Index 0 is the type, so data starts at 1, and a structure holding only a type
				// gives an empty data array; & 0xff reports 0xC8 as 200, not -56.
				for (int i = 1; i < structure.length; i++) {
					data.put(structure[i] & 0xff);
				}
				json.put(new JSONObject().put("type", structure[0] & 0xff).put("data", data));
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage());
		}
		return json.toString();
	}
}
