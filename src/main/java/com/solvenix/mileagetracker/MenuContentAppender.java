/*
 * Static helpers that change existing menu items or add new ones. Existing items are found by id
 * and then enabled, disabled or renamed. Each added item gets a click listener that acts on shared
 * app state: the debug flag, GPS auto-start, the running mileage recorder, the stored
 * authorization or the file browser. Every added item uses item id 0, group 0 and order 0.
 */
package com.solvenix.mileagetracker;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;

public class MenuContentAppender {

    /**
     * The backGroundMode argument is passed straight through as the enabled state. A missing id is
     * logged instead of thrown, so the caller carries on.
     */
    public static void setMenuEnabled(Menu menu, boolean backGroundMode, int menuId) {
        MenuItem item = getMenuItem(menu, menuId);
        if (item != null) {
            item.setEnabled(backGroundMode);
        } else {
            // The id is formatted as eight zero-padded hex digits, so 0x1a becomes "0000001a".
            Syslog.fix("menu item not found " + String.format("%08x", menuId));
        }
    }

    public static void setMenuItemName(Menu menu, int menuId, String menuName) {
        MenuItem item = getMenuItem(menu, menuId);
        if (item != null) {
            item.setTitle(menuName);
        } else {
            Syslog.fix("menu item not found " + String.format("%08x", menuId));
        }
    }

    /**
     * Scans only the top-level items in order and returns the first whose id matches. An empty
     * menu, or no match, gives null, which both callers above handle.
     */
    private static MenuItem getMenuItem(Menu menu, int menuId) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == menuId) {
                return item;
            }
        }

        return null;
    }

    public static void addDebugToggle(final Menu menu, final Runnable runnable) {
        // Id 0 is shared by every item this class adds, so getMenuItem with id 0 would return
        // whichever of them comes first in the menu.
        MenuItem debugMode = menu.add(0, 0, 0, "Debug");
        debugMode.setIcon(R.drawable.ic_bug_report_white_24dp);
        debugMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        debugMode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The flag is flipped first, so the toast shows the new value. For example, false
                // becomes true and the toast reads "Debug=true". The runnable then runs and must
                // not be null.
                ControlData.setDebugEnabled(!ControlData.isDebuggable());
                ControlData.makeToast("Debug=" + ControlData.isDebuggable());
                runnable.run();

                return true;
            }
        });
    }


    public static void addGpsAutoStarter(Menu menu) {
        MenuItem menuBaseStartMenu = menu.add(0, 0, 0, "GpsAuto");
        menuBaseStartMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuBaseStartMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                GpsAutoStarter.getInstance().testSendStartRequest();
                return true;
            }
        });
        MenuItem menuBaseStopMenu = menu.add(0, 0, 0, "Stop");
        menuBaseStopMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuBaseStopMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // getTask can return null when no recorder task exists. Stop is called only when
                // there is one, and the click counts as handled either way.
                MileageRecorderTask task = MileageRecorderTask.getTask();
                if (task != null) {
                    task.stop();
                }
                return true;
            }
        });
    }

    public static void addLogoutOption(final ContentViewActivity context, Menu menu) {
        final MenuItem invalidateAuth = menu.add(0,0,0,"Logout");
        invalidateAuth.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        invalidateAuth.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Authorization is cleared before the toast, so the "Signed out" message shows
                // only after that call returns without throwing.
                ControlData.invalidateAuthzAndDeleteFile(context);
                context.makeToast("Signed out");
                return true;
            }
        });
    }

    /**
     * Always placed in the overflow menu. The caller's listener decides what the click does and
     * what it returns.
     */
    public static void addOption(Menu menu, String name, MenuItem.OnMenuItemClickListener listener) {
        final MenuItem invalidateAuth = menu.add(0,0,0,name);
        invalidateAuth.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        invalidateAuth.setOnMenuItemClickListener(listener);
    }

    public static void addDebugFiles(final ContentViewActivity context, Menu menu) {
        final MenuItem invalidateAuth = menu.add(0,0,0,"Files");
        invalidateAuth.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        invalidateAuth.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Opens the file browser over two roots: the app's internal files directory and
                // the app storage directory from ControlData.
                Intent intent = FileBrowserActivity.createFileBrowserIntent(context, context.getFilesDir(), ControlData.getMilesforTaxStorageDirectory());
                context.startActivity(intent);
                return true;
            }
        });
    }
}
