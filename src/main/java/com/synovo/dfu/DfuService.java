/*
 * Runs the Nordic DFU firmware-update service and opens NotificationActivity when its notification
 * is tapped.
 */
package com.synovo.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
