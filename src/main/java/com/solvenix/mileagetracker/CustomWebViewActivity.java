/*
 * Hosts a WebView that opens either a local file or a remote URL, the latter by plain GET or by
 * POSTing a signed session ticket from ControlData. onCreate checks for a network (except for
 * files) and calls configure, which loads the start page, exposes a JavaScriptAndroidImpl as the
 * page's Android object and installs a WebViewClient that intercepts mailto:, activity: and data:
 * links. Navigation, bookmark loads and Back share currentUrlStack, which decides whether Back
 * steps through the WebView or leaves the activity. For POSTed sessions an inactivity timer, reset
 * by each resource request and page finish, returns to the main activity when it expires.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.WebViewPrinter;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_custom_web_view)
@UIEIgnored
public class CustomWebViewActivity extends ContentViewActivity implements JavaScriptAndroidImpl.WebController {

	/**
	 * Intent extra copied into the session ticket so the remote page can decide whether to show
	 * offers when it opens.
	 */
	private static final String INVOKE_SHOW_OFFERS_ON_STARTUP = "showOffersOnStartup";

	/**
	 * URL prefix that shouldOverrideUrlLoading turns into a start of an in-app activity instead of
	 * a page load.
	 */
	private static final String ACTIVITY_PROTO = "activity:";

	private static final String MAIL_TO_PROTO = "mailto:";

	/**
	 * Base for ids of remote bookmark menu items; the first bookmark gets MENU_BASE + 1, i.e.
	 * 12325, the second 12326.
	 */
	private static final int MENU_BASE = 12324;

	private static final String ATTR_IS_FILE = "attrIsAFile";

	private static final String ATTR_FILE = "file";

	/**
	 * Callback that is run once, on the next finished page load, and then dropped.
	 */
	public interface PageFinishedHandler {
		void pageFinished(WebView webView, String url);
	}

	private static final String TITLE = "title";
	private static final String START_URL = "url";
	private static final String LOGOUT_URL = "logout";
	private static final String START_REMOTE_WITH_POST = "startRemoteSessionWithPost";
	/**
	 * Minutes of inactivity after which a POSTed remote session is ended.
	 */
	private static final int sessionTimeOutMinutes = 10;

	private WebView webView;
	private View	interstitial;
	private boolean startRemoteSessionWithPost;
	private String initialPostUrl;
	private JavaScriptAndroidImpl monitor;
	private String pageSourceHtml;
	/**
	 * Set on the first finished page load; getPageSourceHtml waits for it before injecting its
	 * script.
	 */
	private boolean pageLoaded;
	private int scriptInvocationCount;
	private static final String ANDROID_JAVASCRIPT_DOMAIN = "Android";
	private boolean isFile;

	private CountDownTimer sessionTimer;
	/**
	 * Once true, no new session timer is started, and onResume leaves the activity.
	 */
	private boolean sessionTimedOut;

	private Menu						activityMenu;
	private boolean						bookMarksLoadedInMenu;
	/**
	 * Remote bookmarks filled by extractRemoteMenu and shown as extra options menu items.
	 */
	private List<BookMark>				menuBookMarks;
	// page loads from these page forcibly clear the history
	private List<BookMark>				terminalPages;
	/**
	 * Static, so a handler set before the activity starts is seen by its WebViewClient.
	 */
	private static PageFinishedHandler	onPageFinishedHandler;
	/**
	 * URLs reached by in-page navigation or bookmark selection; the start URL is not pushed, so
	 * the size counts later page loads only.
	 */
	private final List<String>			currentUrlStack;

	private static class BookMark {
		BookMark(String title, String url) {
			this.title = title;
			this.url = url;
		}

		String	title;
		String	url;
	}

	@FutureImplementation
	public void setWebHtmlContent(String html) {
		webView.loadData(html, "text/html; charset=utf-8", "utf-8");
	}

	@ForTesting
	public int getScriptInvocationCount() {
		return scriptInvocationCount;
	}

	/**
	 * The lists are built here so they are non-null before onCreate and before any remote menu
	 * arrives.
	 */
	public CustomWebViewActivity() {
		super();
		menuBookMarks = new ArrayList<CustomWebViewActivity.BookMark>();
		terminalPages = new ArrayList<CustomWebViewActivity.BookMark>();
		currentUrlStack = new ArrayList<String>();

		monitor = new JavaScriptAndroidImpl(this, this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_web_view);
		interstitial = findViewById(R.id.webViewActivity_loadingPanel);
		webView = (WebView) findViewById(R.id.webViewActivity_webView);
		// Starts every view from an empty cache so no earlier session's pages are shown.
		webView.clearCache(true);

		String title = getIntent().getStringExtra(TITLE);
		if (title != null)
			setTitle(title);

		// Local files need no network, so file mode skips the connectivity check.
		isFile = getIntent().getBooleanExtra(ATTR_IS_FILE, false);
		if (isFile) {
			configure();
		}
		else {
			if (NetworkUtil.hasNetwork(this))
				configure();
			else {
				// Without a network configure is never called, and dismissing the alert goes back
				// out of the activity.
				alert("No Network", "Device may not be connected to a network", new DialogButton("OK") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CustomWebViewActivity.this.onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * Loads the start page in one of three modes (file, POST with ticket, GET), registers the
	 * JavaScript bridge and installs the WebViewClient; initialPostUrl is set to the start URL in
	 * each mode and is used later for reload and relative bookmark URLs.
	 */
	private void configure() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		if (isFile) {
			settings.setBuiltInZoomControls(true);
			// The file arrives as a Serializable extra from createFileViewIntent and is turned
			// into a loadable URI by FileUtils.
			File file = (File) getIntent().getSerializableExtra(ATTR_FILE);
			String url = FileUtils.uriFromFile(this, file).toString();
			webView.loadUrl(url);
			Syslog.d("Browsing file: " + url);
			setBrowserUrl(url);
			initialPostUrl = url;
		}
		else {
			Intent i = getIntent();
			if (i.getBooleanExtra(START_REMOTE_WITH_POST, false)) {
				// post a signed session ticket to the start url
				startRemoteSessionWithPost = true;
				String url = i.getStringExtra(START_URL);

				PropertyData ticket = ControlData.createRequestForTicket();
				ticket.setProperty("redirectUrl", initialPostUrl);
				ticket.setBoolean(INVOKE_SHOW_OFFERS_ON_STARTUP, i.getBooleanExtra(INVOKE_SHOW_OFFERS_ON_STARTUP, false));
				// The ticket is signed only after every property is set, so the signature covers
				// redirectUrl and the offers flag.
				ticket.setSignature();

				if (url != null) {
					// The signed ticket's JSON is sent as the POST body to the start URL.
					webView.postUrl(url, ticket.toJSON(true).getBytes());
					Syslog.i("WebView PostRequest (subs 10.0.2.2) with local host in:\n    " + HttpHandler.fixLocalUrl(url));
					setBrowserUrl(url);
					initialPostUrl = url;
				}
				else {
					askToReportError("Issue with device or SDK version missing URL. Please report this error", new IOException("missing url"));
				}
			}
			else {
				settings.setBuiltInZoomControls(true);
				String url = i.getStringExtra(START_URL);

				if (url != null) {
					webView.loadUrl(url);
					Syslog.i("WebView GetRequest (subs 10.0.2.2) with local host in:\n    " + HttpHandler.fixLocalUrl(url));
					setBrowserUrl(url);
					initialPostUrl = url;
				}
				else {
					askToReportError("Issue with device or SDK version missing URL. Please report this error", new IOException("missing url"));
				}
			}
		}

		// Page scripts reach the monitor object under the name Android; getPageSourceHtml relies
		// on this name.
		webView.addJavascriptInterface(monitor, ANDROID_JAVASCRIPT_DOMAIN);

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Syslog.d("loading URL " + url);
				String lowerCaseUrl = url.toLowerCase();

				if (lowerCaseUrl.startsWith(MAIL_TO_PROTO)) {
					// intercept mail to to send mail from the device
					Map<String, String> values = HttpHandler.parseQuery(url.replaceFirst(MAIL_TO_PROTO, ""));
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { values.get("address") });
					String str = values.get("subject");
					if (!StringUtil.isEmpty(str))
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, str);
					str = values.get("message");
					if (!StringUtil.isEmpty(str))
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, str);
					startActivity(Intent.createChooser(emailIntent, "Send Email"));
					return true;
				}

				if (lowerCaseUrl.startsWith(ACTIVITY_PROTO)) {
					// intercept activity: to invoke other activities that are internal to the app
					Map<String, String> values = HttpHandler.parseQuery(url.replaceFirst(ACTIVITY_PROTO, ""));

					try {
						String className = values.get("address");
						if (StringUtil.isEmpty(className)) {
							Syslog.e("the value of address in query is not defined: url=" + url);
						}
						else {
							Class<ContentViewActivity> base = ContentViewActivity.class;
							Class<?> c = Class.forName(className);
							if (base.isAssignableFrom(c))
								startActivity(c.asSubclass(ContentViewActivity.class));
						}
					}
					catch (ClassNotFoundException e) {
						Syslog.e(e);
					}
					return true;
				}

				// data: URLs are consumed without being loaded.
				if (lowerCaseUrl.startsWith("data:")) {
					return true;//do not show the data contents to the caller, throw it away.
				}
				// Ordinary links show the loading panel until onPageFinished hides it, and are
				// pushed on currentUrlStack for Back.
				CustomWebViewActivity.this.setShowInterstitial(true);

				setBrowserUrl(url);
				currentUrlStack.add(url);

				return false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				if (!sessionTimedOut) {
					CustomWebViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startOrResetSessionTimer();
						}
					});
				}
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				// The history is cleared on terminal pages to avoid going back to the old page.
				pageLoaded = true;
				new CountDownTimer(500, 500) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						CustomWebViewActivity.this.setShowInterstitial(false);
						// Wakes threads waiting on the monitor, such as getPageSourceHtml.
						synchronized (monitor) {
							monitor.notifyAll();
						}
					}
				}.start();

				startOrResetSessionTimer();
				for (BookMark book : terminalPages) {
					if (StringUtil.stringContainsIgnoreCase(url, book.url)) {
						Syslog.d("discovered terminal page for " + book.url + " in " + url);
						clearHistory();
						break;
					}
				}
				if (onPageFinishedHandler != null) {
					onPageFinishedHandler.pageFinished(view, url);
					onPageFinishedHandler = null;
				}
			}

		};
		webView.setWebViewClient(webViewClient);
		lockScreenOrientation();
	}

	/**
	 * Shows either the WebView or the loading panel, never both.
	 */
	public void setShowInterstitial(boolean showInterstitial) {
		if (showInterstitial) {
			webView.setVisibility(View.GONE);
			interstitial.setVisibility(View.VISIBLE);
		}
		else {
			webView.setVisibility(View.VISIBLE);
			interstitial.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		// A timeout that fired while paused did not navigate, so the activity is left here
		// instead.
		if (sessionTimedOut) {
			goToMainActivityAndClearActivityStack();
		}
	}

	/**
	 * Replaces any running timer; a new one is started only for POSTed sessions that have not
	 * timed out, so GET and file views never time out.
	 */
	public synchronized void startOrResetSessionTimer() {
		cancelSessionTimer();
		long millis = DateUtil.minutesToMillis(sessionTimeOutMinutes);
		if (startRemoteSessionWithPost && !sessionTimedOut) {
			sessionTimer = new CountDownTimer(millis, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					sessionTimedOut();
				}
			};
			sessionTimer.start();
		}
	}

	private synchronized void sessionTimedOut() {
		Syslog.d("Session timed out ok - super.onBackPressed()");
		// Setting the flag first stops shouldInterceptRequest and onPageFinished from starting a
		// new timer.
		sessionTimedOut = true;
		cancelSessionTimer();
		if (!isPaused()) // when paused, onResume leaves the activity instead
			goToMainActivityAndClearActivityStack();
	}

	@Override
	public void clearHistory() {
		currentUrlStack.clear();
		webView.clearHistory();
		webView.clearCache(true);
	}

	@Override
	public void closeWindow() {
		super.onBackPressed();
	}

	@Override
	public void setPageSource(String html) {
		pageSourceHtml = html;
	}

	@FutureImplementation
	public String getPageSourceHtml() throws InterruptedException {
		// Cleared first so an older source is not returned for the current page.
		pageSourceHtml = null;
		long timeout = DateUtil.getStopTimeFromNow(DateUtil.minutesToMillis(1));
		synchronized (monitor) {
			while (!pageLoaded) {
				monitor.wait(100);
				if (System.currentTimeMillis() > timeout) {
					Syslog.e("the page url failed to load after 60 secs " + getBrowserUrl());
					return null;
				}
			}
		}
		// The script hands the page's html element, wrapped in html tags, to getPageSource on the
		// Android object; the second loop then waits until setPageSource stores a non-null value.
		runOnMainThreadWithoutViewOrContext(new Runnable() {
			@Override
			public void run() {
				String uri = "javascript:" + ANDROID_JAVASCRIPT_DOMAIN + ".getPageSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";
				webView.loadUrl(uri);
			}
		});

		synchronized (monitor) {
			while (pageSourceHtml == null) {
				monitor.wait(100);
				if (System.currentTimeMillis() > timeout) {
					Syslog.e("the page url failed to load after 60 secs " + getBrowserUrl());
					return null;
				}
			}
		}

		return pageSourceHtml;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the session over so pending request callbacks no longer restart the timer.
		sessionTimedOut = true;
		cancelSessionTimer();

		String logout = getIntent().getStringExtra(LOGOUT_URL);
		// Sessions started by createUpgradeIntent or createDownloadRatesIntent with a logout path
		// end the remote session with a signed ticket posted to that URL.
		if (!StringUtil.isEmpty(logout)) {
			PropertyData sessionTicket = ControlData.createRequestForTicket();
			sessionTicket.setSignature();
			webView.postUrl(logout, sessionTicket.toJSON(true).getBytes());
		}

		clearHistory();
		webView.clearView();
		webView.destroy();
		webView.setWebChromeClient(null);
	}

	private void cancelSessionTimer() {
		if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	@FutureImplementation
	public static void setOnPageFinishedHandler(PageFinishedHandler handler) {
		onPageFinishedHandler = handler;
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack() && currentUrlStack.size() > 1) {
			CustomWebViewActivity.this.setShowInterstitial(true);
			webView.goBack();
			currentUrlStack.remove(currentUrlStack.size() - 1);
		}
		else {
			super.onBackPressed();
			setBrowserUrl(null);
		}
	}

	private static String getRelativeUrl(String base, String addlUrl) {
		if (addlUrl.startsWith("/")) {
			int index = base.indexOf("//");
			if (index > 0) {
				index = base.indexOf("/", index + 2);
				if (index > 0) {
					return base.substring(0, index) + addlUrl;
				}
				return base + addlUrl;
			}
		}
		else {
			int index = base.lastIndexOf("/");
			if (index > 0) {
				return base.substring(0, index + 1) + addlUrl;
			}
			Syslog.e("did not find index of / for relative url in " + base);
		}
		// the base url is invalid, so no relative url can be built from it
		return "unimplemented";
	}

	@Override
	public void getRemoteMenu(final String url) {
		new BackgroundThread(this, "remote-hybrid-menu-fetcher") {
			HttpHandler http;

			@Override
			public void doInBackground() throws Exception {
				PropertyData data = ControlData.createRequestForTicket();
				data.setSignature();
				http = new HttpHandler(HttpCategory.ACCOUNT);
				http.doPostUrl(url, data);
			}

			@Override
			public void onException(Exception e) {
				Syslog.e(e);
			}

			@Override
			public void onPostExecute() {
				PropertyData data = http.toPropertiesData();
				extractRemoteMenu(data);
			}
		}.start();
	}

	@Override
	public void javaScriptExecuted() {
		scriptInvocationCount++;
	}

	@Override
	public void extractRemoteMenu(PropertyData data) {
		List<PropertyData> remoteMenu = data.getPropertyDataList("menu");
		if (remoteMenu != null && !remoteMenu.isEmpty()) {
			List<BookMark> menuBooks = new ArrayList<CustomWebViewActivity.BookMark>();
			for (PropertyData d : remoteMenu) {
				menuBooks.add(new BookMark(d.getString("title"), d.getString("url")));
			}
			menuBookMarks = menuBooks;
			bookMarksLoadedInMenu = false;
		}

		remoteMenu = data.getPropertyDataList("terminal_pages");
		if (remoteMenu != null && !remoteMenu.isEmpty()) {
			List<BookMark> books = new ArrayList<CustomWebViewActivity.BookMark>();
			for (PropertyData d : remoteMenu) {
				books.add(new BookMark(d.getString("title"), d.getString("url")));
			}
			terminalPages = books;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		activityMenu = menu;
		return createActivityMenu(menu);
	}

	private boolean createActivityMenu(Menu menu) {
		activityMenu.clear();
		getMenuInflater().inflate(R.menu.activity_web_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare so newly loaded bookmarks appear the next time it
		// opens.
		createActivityMenu(menu);
		if (!bookMarksLoadedInMenu) {
			bookMarksLoadedInMenu = true;
		}

		int index = 0;
		// Ids are numbered from MENU_BASE + 1 in list order; onOptionsItemSelected counts the same
		// way to find the chosen bookmark.
		for (BookMark book : menuBookMarks) {
			index++;
			menu.add(200, MENU_BASE + index, Menu.NONE, book.title);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_item_web_view_reload) {
			reload();
			return true;
		}

		if (id == R.id.menu_item_web_view_back) {
			super.onBackPressed();
			return true;
		}

		if (id == R.id.menu_item_web_view_print) {
			new WebViewPrinter(this).createWebPrintJob(webView);
			return true;
		}

		int count = 0;
		for (BookMark book : menuBookMarks) {
			count++;
			if (id == MENU_BASE + count) {
				// Bookmark URLs are resolved against the start URL, not the current page.
				String strUrl = getRelativeUrl(initialPostUrl, book.url);
				Syslog.d("loading " + strUrl);
				CustomWebViewActivity.this.setShowInterstitial(true);
				webView.loadUrl(strUrl);
				currentUrlStack.add(strUrl);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void print() {
		new WebViewPrinter(this).createWebPrintJob(webView);
	}

	@Override
	public void reload() {
		webView.clearCache(true);
		CustomWebViewActivity.this.setShowInterstitial(true);
		if (webView.canGoBack() && currentUrlStack.size() > 0) {
			webView.reload();
		}
		else {
			if (startRemoteSessionWithPost) {
				PropertyData sessionTicket = ControlData.createRequestForTicket();
				sessionTicket.setSignature();
				monitor.clearHistory();
				webView.postUrl(initialPostUrl, sessionTicket.toJSON(true).getBytes());
			}
			else {
				webView.reload();
			}
		}
	}

	/**
	 * Builds the Intent for file mode; the file travels as a Serializable extra.
	 */
	public static Intent createFileViewIntent(Context context, String title, File file) {
		Intent viewIntent = new Intent(context, CustomWebViewActivity.class);
		viewIntent.putExtra(ATTR_FILE, file);
		viewIntent.putExtra(TITLE, title);
		viewIntent.putExtra(ATTR_IS_FILE, true);
		return viewIntent;
	}

	public static Intent createWebViewIntent(Context context, String title, String processedUrl) {
		return createWebViewIntent(context, false, title, processedUrl);
	}

	/**
	 * Builds the Intent for a remote URL; with startRemoteSessionWithPost true the URL receives a
	 * signed ticket by POST and the session timer applies.
	 */
	public static Intent createWebViewIntent(Context context, boolean startRemoteSessionWithPost, String title, String processedUrl) {
		Intent viewIntent = new Intent(context, CustomWebViewActivity.class);
		viewIntent.putExtra(START_URL, processedUrl);
		viewIntent.putExtra(TITLE, title);
		viewIntent.putExtra(START_REMOTE_WITH_POST, startRemoteSessionWithPost);
		return viewIntent;
	}

	public void createWebPrintJob(WebView webView) {
		new WebViewPrinter(this).createWebPrintJob(webView);
	}

	/**
	 * Builds a POSTed session on the server's upgrade page, with a logout URL that onDestroy posts
	 * to when the activity ends.
	 */
	public static Intent createUpgradeIntent(Context context, boolean showOffersOnStartup) {
		Intent upgradeIntent = new Intent(context, CustomWebViewActivity.class);
		String url = ControlData.getHostEnvironment().getServerUrl() + "billing/portalLoginToUpgrade.jsp";
		String logout = ControlData.getHostEnvironment().getServerUrl() + "billing/portalLogout.jsp";
		upgradeIntent.putExtra(START_URL, url);
		upgradeIntent.putExtra(LOGOUT_URL, logout);
		upgradeIntent.putExtra(TITLE, "Upgrades");
		upgradeIntent.putExtra(INVOKE_SHOW_OFFERS_ON_STARTUP, showOffersOnStartup);
		upgradeIntent.putExtra(START_REMOTE_WITH_POST, true);
		return upgradeIntent;
	}

	@FutureImplementation
	public static Intent createDownloadRatesIntent(Context context, String title, String url, String logout) {
		Intent ratesIntent = new Intent(context, CustomWebViewActivity.class);
		ratesIntent.putExtra(TITLE, title);
		url = ControlData.getHostEnvironment().getServerUrl() + url;
		ratesIntent.putExtra(START_URL, url);
		ratesIntent.putExtra(START_REMOTE_WITH_POST, true);
		if (!StringUtil.isEmpty(logout)) {
			logout = ControlData.getHostEnvironment().getServerUrl() + logout;
			ratesIntent.putExtra(LOGOUT_URL, logout);
		}
		return ratesIntent;
	}

	@ForTesting
	public static Intent createSettingsIntent(Context context) {
		String url = ControlData.getHostEnvironment().getServerUrl() + "settings/portalLogin.jsp";
		Intent settingsIntent = new Intent(context, CustomWebViewActivity.class);
		settingsIntent.putExtra(START_URL, url);
		settingsIntent.putExtra(TITLE, "Remote Settings");
		settingsIntent.putExtra(START_REMOTE_WITH_POST, true);
		return settingsIntent;
	}

	@ForTesting
	public static Intent createDownloadRatesIntent(Context context) {
		String url = ControlData.getHostEnvironment().getServerUrl() + "mileageRates/portalLogin.jsp";
		Intent ratesIntent = new Intent(context, CustomWebViewActivity.class);
		ratesIntent.putExtra(START_URL, url);
		ratesIntent.putExtra(TITLE, "Mileage Rates");
		ratesIntent.putExtra(START_REMOTE_WITH_POST, true);
		return ratesIntent;
	}

}
