package de.veldaren.bleane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import de.veldaren.bleane.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {

	public static void debug(String tag, String msg) {
		Logger.debug(tag + " " + msg);
	}

	public static void error(String tag, String msg) {
		Logger.error(tag + " " + msg);
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		return new HashMap<String, FREFunction>();
	}

	@Override
	public void dispose() {
	}
}
