package com.daltetro.heliumvoicechanger.rollingtrial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Receives a broadcast and schedules the service that manages the rolling trial.
 */
public class RollingTrialBootReceiver extends BroadcastReceiver {

    /**
     * Each broadcast reschedules the daily alarm. Scheduling cancels the earlier alarm first, so
     * repeated broadcasts do not stack alarms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("Create the repeatdly alarm to show trial notification");
        RollingTrialService.scheduleServiceDaily(context);
    }
}
