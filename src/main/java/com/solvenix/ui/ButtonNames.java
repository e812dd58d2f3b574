/*
 * Holds the display labels for buttons and some status strings as interface constants, which are
 * implicitly public, static and final.
 */
package com.solvenix.ui;

public interface ButtonNames {
    String BUTTON_GET_STARTED = "Read Me";
    /**
     * The newline splits the label over two lines, as in BUTTON_REMIND_ME_LATER and
     * BUTTON_CONTINUE_MANUALLY.
     */
    String BUTTON_START_TRIAL = "Start\nTrial";
    String BUTTON_EXPLORE = "Explore";
    String SUBSCRIPTION_DIALOG_NOTICE = "Upgrade Notice";
    /**
     * Same text as BUTTON_CANCEL and as the label of DialogButton.cancel(), so matching by label
     * text cannot tell them apart.
     */
    String BUTTON_CANCEL_WORKER = "Cancel";
    String BUTTON_OPEN = "Open";
    String BUTTON_MERGE = "Merge";
    String BUTTON_TERMINATE = "Terminate";
    String BUTTON_SYNC = "Sync";
    String BUTTON_DISMISS = "Dismiss";
    /**
     * Same text as BUTTON_DELETE, so code that matches a button by its label cannot tell the two
     * apart.
     */
    String BUTTON_WIPE = "Delete";
    String BUTTON_BACKGROUND = "Background";
    String BUTTON_RESUME = "Resume";
    String BUTTON_NO_THANKS = "No Thanks";
    String BUTTON_REMIND_ME_LATER = "Remind Me\nLater";
    String BUTTON_ASK_ME_LATER = "Ask Me Later";
    String BUTTON_UPGRADE = "Upgrade";
    String BUTTON_SUBSCRIBE = "Subscribe";
    String BUTTON_OVERWRITE = "Overwrite";
    String BUTTON_FIND = "Find";
    String BUTTON_RESTORE = "Restore";
    String BUTTON_YES = "Yes";
    String BUTTON_NO = "No";
    String BUTTON_HELP = "Help";
    String BUTTON_CHANGE = "Change";
    String BUTTON_SET_ACCOUNT = "Set Account";
    String BUTTON_GOOGLE_PLAY = "GooglePlay";
    String BUTTON_PRIVACY = "Privacy";
    String BUTTON_DUPLICATE = "Duplicate";
    String BUTTON_EDIT = "Edit";
    String BUTTON_DELETE = "Delete";
    String BUTTON_DISCARD = "Discard";
    String BUTTON_SAVE = "Save";
    String BUTTON_CONTINUE = "Continue";
    String BUTTON_CONTINUE_MANUALLY = "Continue\nManually";
    String BUTTON_CANCEL_SETUP = "Cancel Setup";
    String BUTTON_CANCEL = "Cancel";
    String BUTTON_OK = "OK";
    String BUTTON_REPORT_ISSUE = "Report Issue";
    String BUTTON_STOP = "Stop";
    String BUTTON_VIEW = "View";
    String BUTTON_ENABLE = "Enable";
    String BUTTON_TURN_ON = "Turn On";
    String BUTTON_RESOLVE = "Resolve";
    /**
     * The shown text is "Done", not the wording of the constant name.
     */
    String BUTTON_GOT_IT = "Done";
    String BUTTON_TURN_OFF = "Turn Off";
    String BUTTON_CREATE = "Create";
    String BUTTON_UPDATE = "Update";
    String BUTTON_RESET = "Reset";
    String BUTTON_SKIP = "Skip";
    String BUTTON_REBUILD_INDEX = "Rebuild";
    String BUTTON_USE_GPS = "Use GPS";
    String BUTTON_ACCEPT = "Accept";
    String BUTTON_IMPORT = "Import";
    String BUTTON_UNINSTALL = "Uninstall";
    String STRING_FIX_INDEX = "Rebuild Index";
    String STRING_COMPLETED = "Completed";
    String STRING_CANCELLED = "Canceled";
    String STRING_COMPRESS_GPS = "Compress";
    String SEND_TO = "Send To";
}
