/*
 * Shows one web page in a WebView under a title chosen by the intent extras. A 'what' of privacy,
 * about or terms loads a URL from the user data that login stored in the Session, while a 'web'
 * extra supplies its own title and URL. Back, by button or key, goes to HomeActivity for the about
 * page and to SettingActivity otherwise.
 */
package com.zenderio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.Session;
import com.zenderio.app.R;
import com.zenderio.app.activities.home.HomeActivity;
import com.zenderio.app.activities.home.SettingActivity;
import com.zenderio.app.common.C;
import com.zenderio.app.common.P;

public class WebActivity extends AppCompatActivity {
    String what = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        WebView myWebView = findViewById(R.id.webView);
        // With a WebViewClient set, links load inside this view instead of opening an outside
        // browser.
        myWebView.setWebViewClient(new WebViewClient());
        Json userData = Session.newInstance(this).getJson(P.user_data);

        // When offline the page stays empty and what keeps its empty default, so Back leads to
        // SettingActivity.
        if (!C.isInternetAvailable(this)) {
            H.showMessage(this, "Check your internet connection.");
            return;
        }

        // A 'web' extra wins and yields 'web', which matches none of the named pages and lands in
        // the last branch.
        what = getIntent().hasExtra("web") ? "web" : getIntent().getStringExtra("what");

        if (what == null) {
            finish();
            return;
        }

        if (what.equalsIgnoreCase("privacy")) {
            ((TextView) findViewById(R.id.webViewTitle)).setText("PRIVACY POLICY");
            myWebView.loadUrl(userData.getString(P.privacy_policy));
        } else if (what.equalsIgnoreCase("about")) {
            ((TextView) findViewById(R.id.webViewTitle)).setText("ABOUT US");
            myWebView.loadUrl(userData.getString(P.aboutus));
        } else if (what.equalsIgnoreCase("terms")) {
            ((TextView) findViewById(R.id.webViewTitle)).setText("TERMS AND CONDITION");
            myWebView.loadUrl(userData.getString(P.term_condition));
        } else {
            // Any other page: title and URL are passed in the "web" extra
            String[] s = getIntent().getStringArrayExtra("web");
            // Index 0 holds the title and index 1 the URL; if either is missing the page stays
            // blank.
            if (s[0] == null || s[1] == null) return;
            ((TextView) findViewById(R.id.webViewTitle)).setText(s[0]);
            myWebView.loadUrl(s[1]);
        }
    }

    public void onBack(View view) {
        Intent intent;
        if (what.equalsIgnoreCase("about")) {

            intent = new Intent(this, HomeActivity.class);
        } else {

            intent = new Intent(this, SettingActivity.class);
        }

        // CLEAR_TOP returns to the target instance already in the back stack and removes the
        // activities above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the one from onBack, so leaving always slides back to
        // the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {

        Intent intent;
        if (what.equalsIgnoreCase("about")) {

            intent = new Intent(this, HomeActivity.class);
        } else {

            intent = new Intent(this, SettingActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
