/*
 * Hosts a support chat widget in a WebView. onViewCreated loads a small HTML page whose script
 * pulls in the widget loader, and CSS hides the widget's own button, header and resize handle.
 * When the page finishes loading, an injected script waits for the widget's ready event, fills in
 * its custom data from the native "Android" interface and a geo lookup, and opens it. While the
 * fragment is resumed, the host's toolbar stops scrolling and the window resizes for the keyboard.
 */
package ru.mivavik.agrikhno.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.R;
import ru.mivavik.agrikhno.support.BitrixJavascriptInterface;

public class SupportChatFragment extends Fragment {

    private MainActivityContainer mainActivityContainer;
    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the view exists the window ignores the keyboard; onViewCreated and onResume then
        // switch it to resizing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        return inflater.inflate(R.layout.web_view, container, false);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            // The script splits getData's result on "|" and then on ":". For example,
            // "androidVersion:11|model:X" becomes {androidVersion: "11", model: "X"}, and only the
            // text between the first and second colon is kept as a value. The OS, Device and
            // Browser rows are always sent, Email only when present, and ip and country only when
            // the geo request answers ok. widget.open() runs as soon as the request starts,
            // without waiting for its answer.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Passes device data to the live chat widget and opens it
                String liveChatScript = "javascript:try {\n" +
                        "window.addEventListener('onBitrixLiveChat', function (event) {\n" +
                        "        var widget = event.detail.widget;\n" +
                        "        var data = Android.getData();\n" +
                        "        var dataArr = data.split('|');\n" +
                        "        var dataObj = {};\n" +
                        "\n" +
                        "        dataArr.forEach(function (value) {\n" +
                        "            var valArr = value.split(':');\n" +
                        "            dataObj[valArr[0]] = valArr[1];\n" +
                        "        });\n" +
                        "\n" +
                        "        var arr = [\n" +
                        "            {\n" +
                        "                \"NAME\": \"OS\",\n" +
                        "                \"VALUE\": 'Android ' + dataObj.androidVersion,\n" +
                        "                \"DISPLAY\": \"LINE\",\n" +
                        "            },\n" +
                        "            {\n" +
                        "                \"NAME\": \"Device\",\n" +
                        "                \"VALUE\": dataObj.model,\n" +
                        "                \"DISPLAY\": \"LINE\",\n" +
                        "            },\n" +
                        "            {\n" +
                        "                \"NAME\": \"Browser\",\n" +
                        "                \"VALUE\": 'Приложение Android ' + dataObj.appVersion,\n" +
                        "                \"DISPLAY\": \"LINE\",\n" +
                        "            }\n" +
                        "        ];\n" +
                        "\n" +
                        "        if (dataObj.email) {\n" +
                        "            arr.push({\n" +
                        "                \"NAME\": \"Email\",\n" +
                        "                \"VALUE\": dataObj.email,\n" +
                        "                \"DISPLAY\": \"LINE\",\n" +
                        "            });\n" +
                        "        }\n" +
                        "\n" +
                        "        fetch('https://www.app-host.example/api/geo').then(response => {\n" +
                        "            if (response.ok) {\n" +
                        "                response.json().then(data => {\n" +
                        "\n" +
                        "                    var ip = data.ip;\n" +
                        "                    var country = data.country;\n" +
                        "\n" +
                        "                    arr.push({\n" +
                        "                        \"NAME\": \"ip\",\n" +
                        "                        \"VALUE\": '' + ip,\n" +
                        "                        \"DISPLAY\": \"LINE\",\n" +
                        "                    });\n" +
                        "\n" +
                        "                    arr.push({\n" +
                        "                        \"NAME\": \"country\",\n" +
                        "                        \"VALUE\": '' + country,\n" +
                        "                        \"DISPLAY\": \"LINE\",\n" +
                        "                    });\n" +
                        "\n" +
                        "                    widget.setCustomData([\n" +
                        "                        {\n" +
                        "                            \"GRID\": arr\n" +
                        "                        }\n" +
                        "                    ]);\n" +
                        "\n" +
                        "                });\n" +
                        "            } else {\n" +
                        "                widget.setCustomData([\n" +
                        "                    {\n" +
                        "                        \"GRID\": arr\n" +
                        "                    }\n" +
                        "                ]);\n" +
                        "            }\n" +
                        "        });" +
                        "        widget.open();\n" +
                        "    });" +
                        "} catch (e) {\n" +
                        "    console.error(e);\n" +
                        "}\n";

                super.onPageFinished(view, url);
                // The script runs in the loaded page as a javascript: URL, after the default
                // handling. An error thrown while the listener is being added is caught and logged
                // to the page console.
                webView.loadUrl(liveChatScript);
            }
        });

        // JavaScript must be on for both the page's loader and the injected script. The interface
        // is exposed under "Android", the name the injected script calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new BitrixJavascriptInterface(getContext()), "Android");
        // Cookies are turned on for every WebView in the app through the shared CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);

        // Html code for bitrix24 chat script
        StringBuilder htmlBuilder = new StringBuilder();
        // The loader URL gets a query of whole minutes since the epoch, Date.now() / 60000 | 0, so
        // at 120000 ms it is 2. The query changes once a minute, so a cached copy is reused only
        // within the same minute.
        htmlBuilder.append("<!DOCTYPE html>\n")
                .append("<html lang=\"ru\">\n")
                .append("<head>\n")
                .append("    <style type=\"text/css\">\n")
                .append("        .b24-widget-button-wrapper {\n")
                .append("            display: none !important;\n")
                .append("        }\n")
                .append("        \n")
                .append("        .bx-livechat-head-wrap {\n")
                .append("            display: none !important;\n")
                .append("        }\n")
                .append("        \n")
                .append("        .bx-livechat-widget-resize-handle {\n")
                .append("            display: none !important; \n")
                .append("        }\n")
                .append("    </style>\n")
                .append("    <script>\n")
                .append("        (function (w, d, u) {\n")
                .append("            var s = d.createElement('script');\n")
                .append("            s.async = true;\n")
                .append("            s.src = u + '?' + (Date.now() / 60000 | 0);\n")
                .append("            var h = d.getElementsByTagName('script')[0];\n")
                .append("            h.parentNode.insertBefore(s, h);\n")
                .append("        })(window, document, 'https://cdn.bitrix24.ru/YOUR_PORTAL_ID/crm/site_button/YOUR_LOADER.js');\n")
                .append("    </script>\n")
                .append("</head>\n")
                .append("<body></body>\n")
                .append("</html>");

        // The page is given a base URL, so its scripts, storage and cookies work against that
        // site's origin.
        webView.loadDataWithBaseURL("https://www.app-host.example/", htmlBuilder.toString(), "text/html", "utf-8", null);

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Any keyboard still open from the previous screen is hidden when the chat view is
        // created.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        this.setUserVisibleHint(true);
        // The resize mode is set again on each resume, including when no new view is made.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mainActivityContainer.setToolbarScrollFlagsEnabled(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        // The screens after this one scroll their toolbar again.
        mainActivityContainer.setToolbarScrollFlagsEnabled(true);
        super.onPause();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement MainActivityContainer, or this cast throws; onResume and onPause
        // call the field set here.
        mainActivityContainer = (MainActivityContainer) context;
    }
}
