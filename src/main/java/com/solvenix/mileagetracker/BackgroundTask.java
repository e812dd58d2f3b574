/*
 * Runs a unit of work on a named daemon thread while the hosting activity shows a progress or
 * custom dialog, then hands the outcome back to the main thread. A subclass supplies
 * doInBackground, and each start variant builds an AlertDialog, stores it in panel and calls
 * start(). start() shows the dialog, runs the work, and posts dismissal plus onPostExecute or
 * onException to the main looper. Cancel only clears a volatile flag, so work stops only where
 * doInBackground polls isRunnable, and the taskComplete variants replace panel with a result
 * dialog whose buttons the caller supplies.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.TaskController;

/**
 * The Background task relies on being hosted by an activity.
 * 
 * @see BackgroundThread
 * 
 */
public abstract class BackgroundTask implements TaskController {

	protected final ContentViewActivity		activity;
	/**
	 * Written by cancel on the UI thread and read by the worker, hence volatile; every start()
	 * sets it back to true.
	 */
	private volatile boolean									runnable;
	private String									name;
	/**
	 * The dialog the task currently holds: the progress dialog from a start variant, later
	 * replaced by any taskComplete dialog.
	 */
	private AlertDialog							panel;
	/**
	 * Created once per task and shared by every text-based start variant and by
	 * updateProgressText, so a task drives a single progress text view.
	 */
	private final TextView	progressText;

	protected abstract void doInBackground() throws Exception;

	protected abstract void onPostExecute();

	protected abstract void onException( Exception e );

	public BackgroundTask(ContentViewActivity activity, String name) {

		this.activity = activity;
		this.name = name;
		
		progressText = activity.createProgressText();
		progressText.setMinLines(8);
		progressText.setMinLines(8);		
	}

	public BackgroundTask( ContentViewActivity activity ) {
		this( activity, "worker-for-" + activity.getLocalClassName());
	}

	/**
	 * Meant for the worker thread: the text change is posted to the UI thread because views may
	 * only be touched there.
	 */
	public void updateProgressText( final String text ) {
		// run this on the UI thread and replace the progress text with the support message.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressText.setText(text);
			}
		});
	}
	// Show a progress dialog while this background thread runs. Called from the UI thread.
	public BackgroundTask start( String msgTextInCaption, String msgTextInPanel ) {
		progressText.setText( msgTextInPanel);
		return start( msgTextInCaption, msgTextInPanel,  "Cancel" );
	}

	public BackgroundTask start( String msgTextInCaption, View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(msgTextInCaption);

		AndroidLayoutUtil.setPaddingDips(view, 30);

		builder.setView(view);
		// Pressing the button dismisses the dialog and clears the run flag; the worker keeps going
		// until doInBackground checks isRunnable.
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				cancel();
			}
		});

		panel = builder.create();
		return start();
	}

	public BackgroundTask start(String msgTextInCaption, String msgTextInPanel, String okButtonText ) {

		progressText.setText( msgTextInPanel );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(msgTextInCaption);

		AndroidLayoutUtil.setPaddingDips(progressText, 25, 10, 25, 10);

		builder.setView(this.progressText);
		builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				cancel();
			}
		});

		panel = builder.create();
		return start();
	}
	
	public BackgroundTask startWithBgOption( final String msgTextInCaption, final String msgTextInPanel) {
		
		
		// Background only closes the dialog and leaves the task running; its completion still runs
		// onPostExecute on the main thread.
		return startWithBgOption(msgTextInCaption, msgTextInPanel, new DialogButton("Background") {
			
			public void onClick(DialogInterface di, int which) {
				
				//
				//Calling this allows them to put the task in the back.
				di.dismiss();
			}
		}, new DialogButton("Cancel") {
			
			public void onClick( DialogInterface di, int which) {
				cancel();
			}
		});
		
	}
	
	public BackgroundTask startWithBgOption( String msgTextInCaption, String msgTextInPanel, final DialogButton positiveButton, final DialogButton cancelButton) {

		progressText.setText( msgTextInPanel );
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(msgTextInCaption);

		AndroidLayoutUtil.setPaddingDips(progressText, 25, 10, 25, 10);

		builder.setView(this.progressText);
		
		builder.setPositiveButton(positiveButton.getButtonName(), positiveButton );
		builder.setNegativeButton( cancelButton.getButtonName(), cancelButton );

		panel = builder.create();
		return start();
	}
	
	/**
	 * Can be called directly, in which case no dialog is shown unless an earlier start variant
	 * left one in panel.
	 */
	public BackgroundTask start() {

		runnable = true;
		if ( panel != null ) {
			activity.setPanel( panel );
		}
		// A call from another thread is logged as an error but the task still starts.
		if ( Looper.myLooper() != Looper.getMainLooper()) {
			Syslog.e( new Exception( "Not Using the UI thread to start a background task"));
		}
		new DaemonThread(name) {

			@Override
			public void run() {
				
				
				
				try {
					// run on the context of this new thread;
					// necessary to create a Looper thread.
					Looper.prepare();

					// Only Exception is caught, so an Error thrown here ends the thread with no
					// callback and leaves the panel showing.
					doInBackground();

					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Both the dialog and the activity's record of it are dismissed before
							// the subclass result callback runs.
							if (panel != null) {
								panel.dismiss();

								activity.dismissPanel();
							}
							onPostExecute();
						}
					});
				} catch (final Exception e) {

					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (panel != null) {
								panel.dismiss();
								activity.dismissPanel();
							}
							onException(e);
						}
					});
				}
			}
		}.start();
		return this;
	}

	public boolean isRunnable() {
		return runnable;
	}

	/**
	 * Only flips the flag and nothing interrupts the thread, so a doInBackground that never checks
	 * isRunnable runs to completion and still reaches onPostExecute.
	 */
	public void cancel() {
		Syslog.d( "Canceling thread " + name );
		runnable = false;
	}
	public ContentViewActivity getContext() {
		return activity;
	}
	/**
	 * Shows a result dialog whose single OK button does nothing beyond closing it.
	 */
	protected final void taskComplete( String title, String msg ) {
		taskComplete(title, msg, new DialogButton("OK") {
			
			public void onClick(DialogInterface di, int arg1) {
			
			}
		});
	}
	protected void taskComplete( String title, String msg, final DialogButton positiveButton) {
		
		TextView view	= activity.createProgressText(8);
		view.setText(msg);
		taskComplete( title, view, positiveButton, null);
	
	}

	protected void taskComplete( String title, String msg, final DialogButton positiveButton, final DialogButton negativeButton) {
 
		TextView view	= activity.createProgressText( 8 );
		view.setText(msg);
		taskComplete( title, view, positiveButton, negativeButton);
	
	}

	
	/**
	 * The builder is non-cancelable but the created dialog is then made cancelable, so the result
	 * dialog can be closed with back while progress dialogs cannot. A null negative button is left
	 * out; positiveButton must not be null.
	 */
	protected void taskComplete( String title, View view, final DialogButton positiveButton, final DialogButton negativeButton)  {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);

		AndroidLayoutUtil.setPaddingDips( view, 25, 10, 25, 10);
		builder.setView(view);

		builder.setPositiveButton(positiveButton.getButtonName(), positiveButton );
		if ( negativeButton != null ) {
			builder.setNegativeButton( negativeButton.getButtonName(), negativeButton );
		}
		panel	= builder.create();
		activity.setPanel( panel );
		
		panel.setCancelable(true);
		
	}
	protected void taskComplete( String title, String msg, final DialogButton positiveButton, final DialogButton negativeButton, final DialogButton neutralButton ) {
 
		TextView view	= activity.createProgressText( 8 );
		view.setText(msg);
		taskComplete( title, view, positiveButton, negativeButton, neutralButton);
	
	}

	
	/**
	 * Same as the four-argument form, with an optional neutral button as a third choice.
	 */
	protected void taskComplete( String title, View view, final DialogButton positiveButton, final DialogButton negativeButton, final DialogButton neutralButton)  {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(title);

		AndroidLayoutUtil.setPaddingDips( view, 25, 10, 25, 10);
		builder.setView(view);

		builder.setPositiveButton(positiveButton.getButtonName(), positiveButton );
		if ( negativeButton != null ) {
			builder.setNegativeButton( negativeButton.getButtonName(), negativeButton );
		}
		if ( neutralButton != null ) {
			builder.setNeutralButton( neutralButton.getButtonName(), neutralButton);
		}

		panel	= builder.create();
		activity.setPanel( panel );
		
		panel.setCancelable(true);
		
	}	
	
	/**
	 * Makes a new Handler on the activity's main looper per call; posts run in the order they are
	 * made.
	 */
	private void runOnMainThread(Runnable runnable) {
		Handler h = new Handler( activity.getMainLooper()); 
		h.post(runnable);
	}
}
