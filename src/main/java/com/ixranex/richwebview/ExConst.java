/*
 * Holds one constant, the name of this native extension.
 */
package com.ixranex.richwebview;

public class ExConst {
    public static final String ANE_NAME = "RichWebView";
}
