/*
 * Stand-in for the pay SDK's payment screen. No payment can be made here: every request is answered
 * unpaid, as the SDK answers, with the broadcast "myAction" and a non-zero "code".
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    public static final int UNPAID = -1;

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Intent intent = new Intent("myAction");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("code", UNPAID);
        activity.sendBroadcast(intent);
    }
}
