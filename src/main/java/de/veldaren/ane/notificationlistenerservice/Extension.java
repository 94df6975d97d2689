/*
 * AIR extension entry point: createContext logs the extension id and returns a new
 * ExtensionContext built with it, while initialize and dispose do nothing.
 */
package de.veldaren.ane.notificationlistenerservice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension{

	public Extension(){
	}

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#dispose()
	 */
	@Override
	public void dispose() {
	}

	protected void finalize() throws Throwable {
		// Passes finalization on to the shared Manager instance, and only when one exists.
		if(Manager.instance!=null){
			Manager.instance.finalize();
		}
	}

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#initialize()
	 */
	@Override
	public void initialize() {
	}

	/* (non-Javadoc)
	 * @see com.adobe.fre.FREExtension#createContext(java.lang.String)
	 */
	@Override
	public FREContext createContext(String extId) {
		Manager.cLog("createContext "+extId);
		return new ExtensionContext(extId);
	}

}
