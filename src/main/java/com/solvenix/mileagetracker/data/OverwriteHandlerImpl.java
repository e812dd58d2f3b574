/*
 * Answers overwrite and file-to-directory questions from a background thread. It posts a
 * single-choice dialog to the UI thread and blocks on a shared monitor until OK or Terminate calls
 * notify. Choices 0 and 1 ("all") stick, so later calls return at once without a dialog, while 2
 * and 3 apply to the current file only. Terminate also clears runnable, which callers read through
 * isRunnable.
 */
package com.solvenix.mileagetracker.data;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvenix.log.Syslog;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.OverwriteHandler;

import java.io.File;

public class OverwriteHandlerImpl implements OverwriteHandler {
	private static final String[] options = { "Yes overwrite all existing files", "No skip all existing files", "Yes for this file", "No for this file" };
	private final Object overwriteHandlerMonitor = new Object();
	private ContentViewActivity activity;
	private AlertDialog panel;
	private boolean runnable = true;
	/**
	 * Index into options. The initial 3 makes the first call show a dialog with "No for this file"
	 * preselected.
	 */
	private int overWriteExistingSelection = 3;
	private int convertFileToDirectorySelection = 3;

	public OverwriteHandlerImpl(ContentViewActivity act) {
		this.activity = act;
	}

	public void setYesToAll(boolean yesToAll) {
		// false sets -1, so a dialog still appears with nothing preselected; pressing OK without
		// choosing then returns false.
		overWriteExistingSelection = yesToAll ? 0 : -1;
	}

	public void cancel() {
		runnable = false;
	}

	private Runnable showOverwriteDialog(final File oldFile) {
		return new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle("Overwrite File [" + oldFile.getName() + "]");
				alertDialogBuilder.setSingleChoiceItems(options, overWriteExistingSelection, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						overWriteExistingSelection = which;
					}
				});
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Notify must happen while holding the monitor. The waiting thread
						// released it in wait(), so this block can enter.
						panel.dismiss();
						synchronized (overwriteHandlerMonitor) {
							overwriteHandlerMonitor.notify();
						}
					}
				});
				alertDialogBuilder.setNegativeButton("Terminate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						panel.dismiss();
						cancel();
						synchronized (overwriteHandlerMonitor) {
							overwriteHandlerMonitor.notify();
						}
					}
				});
				panel = alertDialogBuilder.create();
				activity.setPanel(panel);
			}
		};
	}

	@Override
	public boolean overWriteFile(File oldFile) {
		if (overWriteExistingSelection == 0) {
			return true;
		} else if (overWriteExistingSelection == 1) {
			return false;
		} else {
			// The monitor is taken before posting the dialog, so a fast OK cannot notify before
			// this thread is waiting; wait() releases it.
			synchronized (overwriteHandlerMonitor) {
				activity.runOnUiThread(showOverwriteDialog(oldFile));
				try {
					overwriteHandlerMonitor.wait();
					if (overWriteExistingSelection == 2) {
						// for this file yes
						return true;
					} else if (overWriteExistingSelection == 3) {
						// for this file no
						return false;
					} else {
						// Reached for 0, 1 or -1: "all" choices made in the dialog answer now and
						// later, and -1 answers no.
						return overWriteExistingSelection == 0;
					}
				} catch (InterruptedException e) {
					Syslog.e(e);
					return false;
				}
			}
		}
	}

	@Override
	public boolean createDirectoryIfEmpty(File f) {
		return false;
	}

	@Override
	public boolean installEntry(String name, File destFile) {
		return true;
	}

	private Runnable showReplacePlainFileDialog(final File oldFile) {
		return new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle("Convert File to Directory [" + oldFile.getName() + "]");
				alertDialogBuilder.setSingleChoiceItems(options, convertFileToDirectorySelection, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						convertFileToDirectorySelection = which;
					}
				});
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						panel.dismiss();
						synchronized (overwriteHandlerMonitor) {
							overwriteHandlerMonitor.notify();
						}
					}
				});
				alertDialogBuilder.setNegativeButton("Terminate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						panel.dismiss();
						cancel();
						synchronized (overwriteHandlerMonitor) {
							overwriteHandlerMonitor.notify();
						}
					}
				});
				panel = alertDialogBuilder.create();
				activity.setPanel(panel);
			}
		};
	}

	@Override
	public boolean replacePlainFileWithDirectory(File oldFile) {
		if (convertFileToDirectorySelection == 0) {
			return true;
		} else if (convertFileToDirectorySelection == 1) {
			return false;
		} else {
			synchronized (overwriteHandlerMonitor) {
				activity.runOnUiThread(showReplacePlainFileDialog(oldFile));
				try {
					overwriteHandlerMonitor.wait();
					if (convertFileToDirectorySelection == 2) {
						// for this file yes
						return true;
					} else if (convertFileToDirectorySelection == 3) {
						// for this file no
						return false;
					} else {
						return convertFileToDirectorySelection == 0;
					}
				} catch (InterruptedException e) {
					Syslog.e(e);
					// As in overWriteFile, interruption answers "do not replace".
					return false;
				}
			}
		}
	}

	@Override
	public boolean isRunnable() {
		return runnable;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}
}
