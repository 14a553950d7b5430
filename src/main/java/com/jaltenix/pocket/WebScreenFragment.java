/*
 * Shows either an HTML advert or a web page in a WebView. Which one is decided by whether
 * advertHtml or pageUrl was set before the view is created, and advertHtml wins when both are set.
 * onCreateView reports the screen to AccountManager, inflates the layout and turns on zoom and
 * JavaScript. Advert HTML is loaded against the API base URL, and every link tap in it is
 * intercepted and routed to a product lookup, an outside app or a plain close. A page URL loads
 * directly, except PDF links, which are wrapped in a viewer page first.
 */
package com.jaltenix.pocket;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;
import com.jaltenix.pocket.api.ApiClient;

import java.util.Arrays;

public class WebScreenFragment extends BaseFragment {

    /**
     * Callback supplied by the owner; when null, removal does nothing extra.
     */
    Runnable onLeave;

    @Override
    protected void onRemoved() {
        super.onRemoved();
        // When set, onLeave runs every time this fragment is removed, not once.
        if(onLeave != null){
            onLeave.run();
        }
    }

    /**
     * Must be set before the view is created, since getLayoutId and onCreateView read it; a
     * non-null value makes this an advert screen even if a page URL is also set.
     */
    public void setAdvertHtml(String advertHtml) {
        this.advertHtml = advertHtml;
    }

    String advertHtml;

    String pageUrl;

    /**
     * Read only while the view is created, and ignored when advertHtml is non-null.
     */
    public void setPageUrl(String url) {
        this.pageUrl = url;
    }

    @Override
    protected int getLayoutId() {
        if (advertHtml != null) {
            return R.layout.advert_screen;
        } else {
            return R.layout.web_screen;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (advertHtml != null) {
            AccountManager.getInstance().sendScreen("Publicité");
        } else if (pageUrl != null) {
            AccountManager.getInstance().sendScreen("Page web : " + pageUrl);
        }

        View root = super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = (WebView) root.findViewById(R.id.webView);
        // This plain client keeps page navigation inside the WebView; the advert branch swaps in
        // an intercepting client below.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

        if (advertHtml != null) {

            // The base URL lets relative links and resources in the advert resolve against the API
            // server. Link taps come after loading starts, so they reach the client set on the
            // next line.
            webView.loadDataWithBaseURL(ApiClient.getBaseUrl(), advertHtml, "text/html", "UTF-8", null);
            webView.setWebViewClient(new WebViewClient() {

                // Both overloads return true, so the WebView never follows an advert link itself;
                // handleUri alone decides what a tap does.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handleUri(request.getUrl());
                    }

                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    handleUri(Uri.parse(url));
                    return true;
                }

                void handleUri(Uri uri){

                    getNavigationController().dismissPresentation();

                    if (uri.getScheme().equals("slv")) {

                        String path = uri.getHost();

                        if (path.equals("fermer_pub")) {

                        } else if (path.startsWith("ref=")) {

                            final String reference = path.substring(4);

                            // Under a wait overlay, fetchDetails and then fetchData run in turn,
                            // each started from the previous callback. The overlay is hidden
                            // before a records screen holding this single record at index 0 is
                            // pushed.
                            getNavigationController().showWaitOverlay(new Runnable() {

                                @Override
                                public void run() {

                                    // Attempt the search.
                                    final ResultScreen.Product product = new ResultScreen.Product(reference);
                                    product.fetchDetails(new Runnable() {
                                        @Override
                                        public void run() {

                                            final ProductLoader.ProductRecord record = new ProductLoader.ProductRecord(product);
                                            record.fetchData(new Runnable() {
                                                @Override
                                                public void run() {

                                                    getNavigationController().hideWaitOverlay(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            RecordsScreen recordsScreen = new RecordsScreen();
                                                            recordsScreen.setState(new RecordsScreen.RecordsState(Arrays.asList(record), 0));
                                                            getNavigationController().pushFragmentIfIdle(recordsScreen);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    } else {

                        // Any other scheme is handed to whatever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);

                        // No installed app may take the link's scheme: the advert is closed all the same.
                        try {
                            getNavigationController().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (pageUrl != null) {

            // Starts as the page URL and is rewritten only for PDFs.
            String url = pageUrl;

            // The extension is read from the URL and lowercased, e.g. .../guide.PDF gives pdf; a
            // URL without an extension gives an empty string and loads unchanged.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();

            if (ext.equals("pdf")) {

                // Local PDFs open in a viewer page bundled in the app's assets. Allowing file
                // access from file URLs lets that viewer, itself a file URL, read the local PDF.
                if (pageUrl.startsWith("file:")) {

                    WebSettings websettings = webView.getSettings();
                    websettings.setJavaScriptEnabled(true);
                    websettings.setAllowFileAccessFromFileURLs(true);
                    websettings.setAllowUniversalAccessFromFileURLs(false);
                    websettings.setBuiltInZoomControls(true);

                    webView.setWebChromeClient(new WebChromeClient());

                    url = "file:///android_asset/pdfjs/web/viewer.html?file=" + pageUrl + "#zoom=page-width";
                } else {

                    // On charge l'URL dans Google Drive.
                    url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(pageUrl);
                }
            }

            webView.loadUrl(url);
        }

        return root;
    }
}
