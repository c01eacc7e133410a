/*
 * Error screen that shows the app version and a support button opening the support site's
 * knowledge base page in the in-app WebBrowser.
 */
package com.lorvezo.vpn.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvezo.apricot.R;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.activity.component.BaseActivity;

public class ExceptionActivity extends BaseActivity implements View.OnClickListener {

    public TextView version;
    public Button support;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);

        support = findViewById(R.id.btn_err_support);
        version = findViewById(R.id.err_app_version);
        final String versionLabel = getString(R.string.version_colon);
        // The version is appended to the localized "version" label.
        version.setText(versionLabel + Settings.Variable.appVersion);

        support.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == support.getId()){
            // The knowledge base page path is appended to the configured support site address.
            final String url = Settings.Variable.supportSite + "/knowledgebase.php";
            final String title = getString(R.string.support);

            final Intent intent = new Intent(this, WebBrowser.class);
            // The address goes in as the intent data and the title as an extra, which WebBrowser
            // reads.
            intent.setData(Uri.parse(url));
            intent.putExtra("title", title);
            startActivity(intent);
        }

    }
}
