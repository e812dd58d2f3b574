package com.solvenix.mileagetracker;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.TimeOfDayAndDayOfWeekGantt;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.UIEIgnored;

@ContentView(R.layout.activity_time_based_classifier)
@UIEIgnored
public class TimeOfDayDriveClassifierActivity extends ContentViewActivity {
    TimeOfDayAndDayOfWeekGantt classifyDriveRuleSetDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_based_classifier);
        classifyDriveRuleSetDetail = findViewById(R.id.useTimeOfDayClassifierDetail);
        classifyDriveRuleSetDetail.setReadFromFile(TimeOfDayBasedRuleManager.getDriveTimeOfDayFileName(this));
        classifyDriveRuleSetDetail.setWriteOnChanges(true);
        classifyDriveRuleSetDetail.setModelChangeListener(new Runnable() {
            @Override
            public void run() {

            }
        });
        classifyDriveRuleSetDetail.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_time_based_classifier, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_time_based_classifier.html");
            return true;
        } else if (id == R.id.menu_item_order_of_precedence) {
            MainActivity.setOrderOfPrecedence(this);
            return true;
        } else if (id == R.id.menu_item_delete_time_of_day_rules) {
            classifyDriveRuleSetDetail.askToDeleteAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
