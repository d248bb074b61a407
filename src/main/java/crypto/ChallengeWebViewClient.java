/*
 * Web view client for a challenge page that stops all resource loads and navigation, and passes
 * only matching challenge URLs on to a listener. Both shouldInterceptRequest overloads go through
 * interceptUri. It returns an empty response for every non-null URL and logs any URL that is
 * neither the challenge URL nor the root path. Navigation attempts are always consumed. When one
 * targets the challenge URL and carries a non-empty query, the raw query string goes to the
 * listener.
 */
package crypto;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;

import java.io.ByteArrayInputStream;

public class ChallengeWebViewClient extends WebViewClient {
    public ClientWebChallengeListener listener;

    public ChallengeWebViewClient(ClientWebChallengeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    public final boolean isRootPath(Uri uri) {
        // A null path counts as root; any other path must match the decoded constant exactly and
        // case-sensitively, unlike the case-insensitive checks in isChallengeUrl.
        return uri.getPath() == null || uri.getPath().equals(WebClientStrings.decodeXorString(148,12,94 ));
    }

    // Every request is answered with an empty body; unexpected URLs are logged.
    public final WebResourceResponse interceptUri(Uri uri) {
        if (!isChallengeUrl(uri) && !isRootPath(uri)) {
            ThreeDsSdk.INSTANCE.logDebug(WebClientStrings.decodeXorString(69,34,39)
                    + uri.toString());
        }
        return new WebResourceResponse(WebClientStrings.decodeXorString(103,24,3),
           ThreeDsSdk.UTF8.toString(),
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        return interceptUri(request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null URL returns null, which lets the WebView load the resource itself; any other URL
        // is parsed and answered by interceptUri.
        return url == null ? null : interceptUri(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Null or empty URLs are swallowed without logging.
        if (url == null || url.length() == 0) {
            return true;
        }

        Uri      uri = Uri.parse(url);
        if (isChallengeUrl(uri)) {
            String query = uri.getQuery();
            if (query != null && query.length() > 0) {
                // Only the query part is handed on, and the listener is not called when the query
                // is empty.
                listener.ᇶ(query);
            }
        } else {
            ThreeDsSdk.INSTANCE.logDebug(WebClientStrings.decodeXorString(160,34,3)
                    + url.toString());
        }
        return true;
    }

    public boolean isChallengeUrl(Uri uri) {
        // Host, scheme and path are each compared ignoring case; a null host, scheme or path
        // fails, since equalsIgnoreCase returns false for null.
        return WebClientStrings.decodeXorString(127,6,25).equalsIgnoreCase(uri.getHost()) &&
                WebClientStrings.decodeXorString(133,5,21).equalsIgnoreCase(uri.getScheme()) &&
                WebClientStrings.decodeXorString(138,10,107).equalsIgnoreCase(uri.getPath());
    }

}
