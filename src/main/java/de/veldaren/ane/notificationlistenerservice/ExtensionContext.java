package de.veldaren.ane.notificationlistenerservice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import de.veldaren.ane.functions.RequestPermission;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext {

	public ExtensionContext(String extId) {
		Manager.cLog("ExtensionContext " + extId);
	}

	/**
	 * The host asks for the functions before it calls any, so the manager gets its activity here.
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		Manager.instance = new Manager(getActivity());
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("requestPermission", new RequestPermission());
		return functions;
	}

	@Override
	public void dispose() {
		if (Manager.instance != null) {
			Manager.instance.finalize();
		}
	}
}
