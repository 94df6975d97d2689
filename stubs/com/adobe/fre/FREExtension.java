// Stand-in for the Adobe AIR runtime's FREExtension (not served by any registry).
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String extId);

    void dispose();
}
