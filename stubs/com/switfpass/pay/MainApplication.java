/*
 * Stand-in for the pay SDK's constants (a billing service that can't be reached here).
 */
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
}
