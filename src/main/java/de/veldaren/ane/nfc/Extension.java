/*
 * AIR entry point for the NFC extension: every createContext call logs the id and builds a fresh
 * ExtensionContext, while initialize and dispose do nothing.
 */
package de.veldaren.ane.nfc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String extId) {
		Manager.cLog("createContext " + extId);
		return new ExtensionContext();
	}

	@Override
	public void dispose() {
	}
}
