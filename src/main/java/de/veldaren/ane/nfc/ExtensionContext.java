/*
 * Exposes a single function, askForNfc, to ActionScript under that name; AIR looks it up in the
 * map from getFunctions, and dispose does nothing.
 */
package de.veldaren.ane.nfc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import de.veldaren.ane.functions.AskForNfc;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("askForNfc", new AskForNfc());
		return functions;
	}

	@Override
	public void dispose() {
	}
}
