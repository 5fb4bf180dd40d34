package in.co.fenrilor.fenrilor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.fenrilor.fenrilor.services.DataUpdationService;

/**
 * Alarm receiver that starts DataUpdationService to refresh the stored data in the background.
 */
public class TimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, DataUpdationService.class));
    }
}
