/*
 * Callbacks for NFC on/off changes and for results sent as command/data string pairs.
 */
package de.veldaren.ane.nfc;

public interface ManagerListener {
	public void nfcStatusChanged(Boolean on);
	public void dispatchNfcResult(String CMD,String data);
}
