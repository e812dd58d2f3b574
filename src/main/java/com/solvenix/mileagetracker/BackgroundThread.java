/*
 * Works like BackgroundTask but with no dialog and only a Context. The constructor builds a named
 * daemon worker that prepares a Looper, runs doInBackground and posts onPostExecute or onException
 * to the main looper. start, cancel and isRunnable all delegate to that single worker.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.TaskController;

public abstract class BackgroundThread implements TaskController {
	public final Context context;

	public abstract void doInBackground() throws Exception;

	public abstract void onPostExecute();

	protected BackgroundThread(Context context) {
		this(context, "un-named-worker");
	}

	public BackgroundThread(Context context, String name) {
		this.context = context;

		// The worker is built here rather than in start, so cancel and isRunnable act on it even
		// before it starts.
		worker = new DaemonThread(name) {

			@Override
			public void run() {

				// Outside the try, so a failure here skips onException.
				Looper.prepare();

				try {
					doInBackground();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							onPostExecute();
						}
					});
				} catch (final Exception e) {
					runOnMainThread(new Runnable() {

						@Override
						public void run() {

							onException( e );
						}
					});
				}

			}
		};
	}
	/**
	 * The default handling only logs; subclasses may override it.
	 */
	public void onException( Exception e ) {
		Syslog.e(e);
	}

	// This can be called from any thread.
	public synchronized void cancel() {
		worker.cancel();
	}

	public boolean isRunnable() {
		return worker.isRunnable();
	}

	private final DaemonThread worker;

	public synchronized BackgroundThread start() {
		worker.start();
		return this;
	}

	/**
	 * Both alert methods are deprecated and do nothing.
	 */
	@Deprecated
	public void alert(String msgTextInCaption, String msgTextInPanel, DialogButton neutralButton ) {
		
	}

	@Deprecated
	public void alert( String msgTextInCaption, String msgTextInPanel, DialogButton okButtonText, DialogButton cancelText) {
		
	}
	
	
	

	private void runOnMainThread(Runnable runnable) {

		Handler h = new Handler(context.getMainLooper());
		h.post(runnable);
	}

}
