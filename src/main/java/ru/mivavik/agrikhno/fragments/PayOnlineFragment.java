/*
 * Shows a fixed web page in a full-screen WebView with JavaScript and automatic image loading
 * enabled.
 */
package ru.mivavik.agrikhno.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.mivavik.agrikhno.R;

public class PayOnlineFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseCrashlytics.getInstance().setCustomKey("fragment_name", getClass().getSimpleName());

        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript is turned on so that scripts on the loaded page run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Scrollbars are drawn over the content, inside the view's padding.
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("http://www.yandex.ru");
    }

}
