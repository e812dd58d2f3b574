package com.solvenix.mileagetracker;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Environment;
import android.os.ParcelUuid;
import android.os.StrictMode;
import android.os.StrictMode.VmPolicy;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.KeepAliveMessenger;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.AutoSyncProcessor;
import com.solvenix.mileagetracker.data.BackupProcessor;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.transport.HttpHandlerFactory;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A mileagetracker application context. Various utility methods that must be
 * accessed via a context object are here. An instance of this object can be
 * accessed thru {@link Activity#getApplication()}
 */
public class MilesforTaxApp extends Application {

	private KeepAliveMessenger keepAliveService;
	private BroadcastReceiver bluetoothChangeBroadcastReceiver;
	private BroadcastReceiver gpsChangeBroadcastReceiver;

	private HttpHandlerFactory httpHandlerFactory;

	/**
	 * set in {@link Application#onCreate()}, which is always called before any
	 * other application component is created (e.g. {@link Activity}), so the
	 * instance is valid from the moment it is created
	 */
	private static MilesforTaxApp instance;

	/**
	 * Returns the instance assigned in onCreate, or null if onCreate has not run yet.
	 */
	public static MilesforTaxApp getContext() {
		return instance;
	}

	/**
	 * do start of stop for an automated service
	 */
	public static void startStopForeground() {
		// Throws NullPointerException if called before onCreate has assigned the instance.
		MilesforTaxApp context = MilesforTaxApp.getContext();
		context.doStartStop();
	}

	public static KeepAliveMessenger getMessenger() {
		MilesforTaxApp context = MilesforTaxApp.getContext();
		return context.getAutomatedService();
	}

	/**
	 * starts the automated service, or launches the start activity if the
	 * service could not be started directly
	 */
	private void doStartStop() {
		// A non-null component name means the service started, so the start activity is launched only
		// when it did not. Throwable is caught here, so callers such as onCreate and the bluetooth
		// receiver never see a failed start.
		try {
			ComponentName asi = AutomatedStartService.start(this);
			if (asi != null) {
				return;
			}
			AutomatedServiceStartActivity.launch(this);
		} catch (Throwable e) {
			Syslog.e(e);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any later step, so getContext() called from those steps or from the
		// receivers returns this object.
		instance = this;
		// Syslog is set up before the first Syslog call below.
		Syslog.setUp(this);

		// Each startup step has its own try, so one failing step is printed and the remaining
		// steps still run.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Syslog.b("application start versionName: " + info.versionName);
		} catch (Throwable e) {
			Syslog.b("application start: versionName failure");
			Syslog.e(e);
		}

		try {
			// A builder with nothing enabled, so this replaces any earlier VM policy with one that
			// detects nothing.
			VmPolicy vp = new VmPolicy.Builder().build();
			StrictMode.setVmPolicy(vp);
		} catch(Throwable t) {
			t.printStackTrace();
		}

		try {
			Prop.checkSettings(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			NotificationHelper.clearChannels(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			Syslog.i("registering sensors after application started");
			registerSensors();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			ControlData.setUpContext(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// A value of zero or less counts as unset. The first-run time is stored once and kept
			// on later starts.
			long firstMilesforTaxDate = Prop.getLong(this, "firstMilesforTaxDate");
			if (firstMilesforTaxDate <= 0)
			{
				firstMilesforTaxDate = System.currentTimeMillis();
				Prop.setLong(this, "firstMilesforTaxDate", firstMilesforTaxDate);
			}

			// A last sync time earlier than the earliest marker date is moved forward to the
			// first-run time.
			long lastSyncTime = AutoSyncProcessor.getLastSyncTime(this);

			long checkDate = DateUtil.getEarliestMarkerDate();

			if (lastSyncTime < checkDate)
				AutoSyncProcessor.setLastSyncTime(this, firstMilesforTaxDate);

		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			if (Prop.getBoolean(this, "rollingBackupOnOffSwitch"))
				BackupProcessor.getInstance().start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			// Started with DateUtil.minutesToMillis(5) only when auto sync is enabled.
			if (AutoSyncProcessor.isAutoSyncEnabled(this))
				AutoSyncProcessor.getInstance().start(DateUtil.minutesToMillis(5));
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// initialize the bluetooth manager
		try {
			Syslog.i("initialized bluetooth manager");
			BluetoothDeviceManager.initialize(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			// Only logs whether a radio is absent or off; changes no state.
			checkBluetoothUuid();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			AutomatedStartScheduler.getInstance().synSchedulerStateWithSwitch(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			migrateIndex(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// No try is needed here because doStartStop catches Throwable itself.
		doStartStop();
		AutoStarterCountDownManager.testAndReEnableAutoStarterSwitch(this);

	}


	private void checkBluetoothUuid()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Syslog.i("No Bluetooth radio");
		} else if (!bluetoothAdapter.isEnabled()) {
			Syslog.i("Bluetooth Radio is Off");
		}
	}

	/**
	 * Both old index locations are deleted on a BackgroundThread. Each deletion has its own try,
	 * so a failure on the drive index does not skip the address index. Deletion happens only if
	 * the path exists, so later starts do nothing.
	 */
	public static void migrateIndex(final MilesforTaxApp milesforTaxApp) {
		BackgroundThread task = new BackgroundThread(milesforTaxApp) {

			@Override
			public void doInBackground() throws Exception {
				// drive index cleanup
                try {
                    File driveDataDirectory = DriveDataManager.getOldDriveIndexDir(milesforTaxApp);
                    if (driveDataDirectory.exists()) {
                        FileUtils.deleteRecursive(driveDataDirectory);
                        Syslog.i("completed cleanup of old drive index " + driveDataDirectory);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // address index cleanup
                try {
                    File addressDataDirectory = AddressDataManager.getOldIndexFile(context);
                    if (addressDataDirectory.exists()) {
                        FileUtils.deleteRecursive(addressDataDirectory);
                        Syslog.i("completed cleanup of old address index " + addressDataDirectory);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
			}

			@Override
			public void onPostExecute() {

			}};
			task.start();
	}

	private void showBondedDevices(BluetoothAdapter bluetoothAdapter)
	{
		// Logs every bonded device; a device whose getUuids() returns null is logged and skipped.
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		for(BluetoothDevice device : devices)
		{
			Syslog.i("Device name " + device.getName());
			ParcelUuid[] uuid = device.getUuids();
			if (uuid == null)
			{
				Syslog.i("[] uuid=null");
				continue;
			}
			// Sorted by UUID string so the logged order is the same on every call.
			Arrays.sort(uuid, new Comparator<ParcelUuid>() {
				@Override
				public int compare(ParcelUuid o1, ParcelUuid o2) {
					String u1 = o1.getUuid().toString();
					String u2 = o2.getUuid().toString();
					return u1.compareTo(u2);
				}
			});
			StringBuilder sb = new StringBuilder();
			sb.append(device.getAddress()).append(" bond state=").append(device.getBondState()).append(" uuid=").append(uuid.length);
			Syslog.i(sb.toString());
			for(ParcelUuid pUuid : uuid)
			{
				// Resets the builder so it can be reused for each UUID line.
				sb.setLength(0);
				sb.append("uuid=").append(pUuid.getUuid().toString());
				Syslog.i(sb.toString());
			}
		}
	}
	/**
	 * Indicates whether the application has been compiled using development
	 * flags or retail flags.
	 *
	 * @return true if the application is running in development mode
	 * @category Application services
	 */
	public boolean isDebuggable() {
		// True when FLAG_DEBUGGABLE is set in the application info.
		return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * @return the registered keep alive messenger, or null if none is
	 *         registered
	 * @category Application services
	 */
	public KeepAliveMessenger getAutomatedService() {
		return keepAliveService;
	}

	/**
	 * Each call registers two new receivers and overwrites the fields. Call deregisterSensors
	 * first, or the earlier receivers stay registered with no reference to them.
	 */
	public void registerSensors() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		bluetoothChangeBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				try {
					// Every bluetooth state or bond change retries starting the automated service
					// before the device manager is rebuilt.
					doStartStop();

					Syslog.i("bluetooth action: " + intent.getAction());
					BluetoothDeviceManager.initialize(MilesforTaxApp.getContext());

					ContentViewActivity activity = ContentViewRegistry.getCurrentActivity();
					if(activity !=null) {

						/*
						 * notify the activity that bluetooth has changed state
						 */
						Syslog.d("bluetooth change sending to "+activity.getClass().getSimpleName());
						activity.systemBluetoothStateChanged();
					} else {
						Syslog.d("bluetooth changed but not in activity");
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};

		registerReceiver(bluetoothChangeBroadcastReceiver, filter);

		IntentFilter gpsFilter = new IntentFilter();
		gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		gpsChangeBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent arg1) {
				try {
					ContentViewActivity activity = ContentViewRegistry.getCurrentActivity();
					if(activity !=null) {

						/*
						 * notify the activity that gps has changed state
						 */
						Syslog.d("sensor change sending to "+activity.getClass().getSimpleName());
						activity.systemLocationProviderStateChanged();
					} else {
						Syslog.d("sensor changed but not in activity");
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		registerReceiver(gpsChangeBroadcastReceiver, gpsFilter);

	}

	public void deregisterSensors() {
		// Fields are nulled after unregistering, so a second call does nothing.
		if (bluetoothChangeBroadcastReceiver != null) {
			unregisterReceiver(bluetoothChangeBroadcastReceiver);
			bluetoothChangeBroadcastReceiver = null;
		}
		if (gpsChangeBroadcastReceiver != null) {
			unregisterReceiver(gpsChangeBroadcastReceiver);
			gpsChangeBroadcastReceiver = null;
		}
	}

	/**
	 * used to register and unregister the keep alive service. This method
	 * simply assigns the service.
	 *
	 * @param service
	 *            the instance of the particular keep alive service that is
	 *            running in the application, if it exists
	 * @category Application services
	 */
	public void registerKeepAliveService(KeepAliveMessenger service) {
		keepAliveService = service;
	}

	/**
	 * resets reminder flags
	 *
	 * @category Application services
	 */
	public void resetReminders() {
		// Zero clears a stored reminder date. Unlike resetAllReminders, this leaves
		// remindMeToPurchaseUpgrades as it is.
		Prop.setLong(this, "remindMeToSetMilesforTaxAccount", 0);
		Prop.setLong(this, "remindMeToEnableLocationService", 0);
	}

	/**
	 * resets all reminder dates including things that should never be displayed
	 * again.
	 *
	 * @category Application services
	 */
	public void resetAllReminders() {
		Prop.setLong(this, "remindMeToPurchaseUpgrades", 0);
		Prop.setLong(this, "remindMeToSetMilesforTaxAccount", 0);
		Prop.setLong(this, "remindMeToEnableLocationService", 0);
	}

	/**
	 * Used as a stack: the last element is the current one. It is shared by all threads, so every
	 * access is synchronized on the class.
	 */
	private static final List<ArgumentList> callArgument = new ArrayList<ArgumentList>();

	/**
	 * creates a new ArgumentList and pushes it on top of the call argument
	 * stack, making it the current one.
	 *
	 * @return the new created "current" ArgumentList
	 */
	static synchronized ArgumentList createCallArguments() {
		// Entries are never popped one by one; the stack only empties through clearCallArguments.
		ArgumentList ret = new ArgumentList();
		callArgument.add(ret);
		return ret;
	}

	/**
	 * returns the current "call" arguments
	 *
	 * @return the top of stack call parameter ArgumentList
	 * @throws IllegalStateException if no call arguments exist
	 */
	static synchronized ArgumentList getCallArgument() {
		if (callArgument.isEmpty()) {
			Syslog.fix("Call stack is empty");
			throw new IllegalStateException("call arguments is empty");
		}
		return callArgument.get(callArgument.size() - 1);
	}

	/**
	 * clears all calling arguments.
	 */
	public static synchronized void clearCallArguments() {
		callArgument.clear();
	}

	public HttpHandler getHttpHandler(HttpCategory httpCategory) {
		// A registered factory takes precedence. Otherwise a handler is built that points at the
		// host environment server.
		if(httpHandlerFactory!=null) {
			return httpHandlerFactory.getHttpHandler(httpCategory, this.isDebuggable());
		} else {
			HttpHandler httpHandler = new HttpHandler(httpCategory);
			httpHandler.setDebugEnabled(this.isDebuggable());
			httpHandler.setServiceHost(ControlData.getHostEnvironment().getServer());
			return httpHandler;
		}
	}
	public void setHttpHandlerFactory(HttpHandlerFactory httpHandlerFactory)
	{
		this.httpHandlerFactory = httpHandlerFactory;
	}

	public BluetoothAdapter getDefaultAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}


	public File getExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory();
	}
}
