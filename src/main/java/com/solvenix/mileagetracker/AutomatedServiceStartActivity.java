package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvenix.log.Syslog;
import com.solvenix.ui.ContentViewActivity;

/**
 * Has no view. Started when the automated service could not be started from the background: as an
 * activity it is in the foreground, starts the service from there and closes at once.
 */
public class AutomatedServiceStartActivity extends ContentViewActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, AutomatedServiceStartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AutomatedStartService.start(this) == null) {
            Syslog.e("automated service could not be started from the foreground");
        }
        finish();
    }
}
