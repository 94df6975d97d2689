/*
 * AIR extension entry point for the BLE layer: every createContext call returns a new
 * ExtensionContext and does not use the extension id. initialize and dispose only write a debug
 * log line.
 */
package de.veldaren.bleane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import de.veldaren.bleane.utils.Logger;

public class Extension implements FREExtension{

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#createContext(java.lang.String)
	 */
	@Override
	public FREContext createContext(String extId) {
		Logger.debug("Extension createContext");
		return new ExtensionContext();
	}

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#initialize()
	 */
	@Override
	public void initialize() {
		Logger.debug("Extension initialize");
	}

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#dispose()
	 */
	@Override
	public void dispose() {
		Logger.debug("Extension dispose");
	}

}
