/*
 * Prints HTML through Android's print framework. The HTML is loaded into an off-screen WebView,
 * and when the page finishes loading, createWebPrintJob wraps the WebView's print adapter and
 * submits a job with fixed legal-size, 300 dpi colour attributes. Problems are shown through the
 * owning ContentViewActivity's complain method instead of being thrown. The nested wrapper forces
 * the fixed attributes into each layout pass, whatever the print dialog selects.
 */
package com.solvenix.mileagetracker.account;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvenix.log.Syslog;
import com.solvenix.ui.ContentViewActivity;

public class WebViewPrinter {

    private final ContentViewActivity context;

    public WebViewPrinter(ContentViewActivity context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Printing is started from onPageFinished, so the job is created only after the HTML has
     * loaded into the WebView.
     */
    private void doWebViewPrint(String content) {
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
            }
        });

        webView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
        // The base URL points at the bundled assets images folder, so relative image references in
        // the HTML resolve to files shipped with the app.
        webView.loadDataWithBaseURL("file:///android_asset/images/", content, "text/HTML", "UTF-8",null);

    }

    public void createWebPrintJob(WebView webView) {

        Syslog.e("trying to print "+ Build.VERSION.SDK_INT);
        // The print framework exists only from KitKat (API 19); older versions get a complaint
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) getContext()
                    .getSystemService(Context.PRINT_SERVICE);

            // Media size and margins are in thousandths of an inch: 8500 x 14000 is 8.5 x 14 inch
            // legal paper, and 250 gives quarter-inch margins. The resolution is 300 dpi in both
            // directions.
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(new PrintAttributes.MediaSize("1234", "My_Legal", 8500, 14000))
                    .setResolution(new PrintAttributes.Resolution("PDF", "PDF Resolution", 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(new PrintAttributes.Margins(250,250,250,250))
                    .build();

            PrintDocumentAdapter pda = webView.createPrintDocumentAdapter();
            if(pda == null) {
                context.complain("Cannot print - no print adapter, android os API=" + Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE);

            } else if(printManager == null) {
                context.complain("Cannot print - no print manager, android os API=" + Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE);

            } else {

                // The wrapper gets the same attributes that are passed to print, so layout uses
                // them even if the user changes settings in the dialog.
                PrintDocumentAdapterWrapper printDocumentAdapterWrapper = new PrintDocumentAdapterWrapper(pda);
                printDocumentAdapterWrapper.setPrintAttributes(attributes);
                PrintJob printJob = printManager.print(context.getPackageName() + " Document", printDocumentAdapterWrapper, attributes);
                Syslog.d("created print job:" + printJob);
            }
        } else {
            context.complain("Printing web pages is not supported on this device/OS Android API=" + Build.VERSION.SDK_INT+", "+Build.VERSION.RELEASE);
        }
    }

    /**
     * Forwards each call to the WebView's adapter, except that onLayout replaces both the old and
     * the new attributes with the stored ones.
     */
    public static class PrintDocumentAdapterWrapper extends PrintDocumentAdapter {
        private final PrintDocumentAdapter delegate;
        private PrintAttributes attributes;

        PrintDocumentAdapterWrapper(PrintDocumentAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            // Passing identical old and new attributes keeps the layout on the fixed page setup;
            // if setPrintAttributes was not called first, null is passed for both.
            delegate.onLayout(attributes, attributes, cancellationSignal, callback, metadata);
        }


        void setPrintAttributes(PrintAttributes attributes) {
            this.attributes = attributes;
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            delegate.onWrite(pages, destination, cancellationSignal, callback);
        }

        @Override
        public void onFinish() {
            delegate.onFinish();
        }
    }
}
