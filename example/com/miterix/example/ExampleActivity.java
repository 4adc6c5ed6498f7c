package com.miterix.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miterix.api.ads.MiterixAd;
import com.miterix.api.ads.MiterixAdListener;
import com.miterix.api.ads.R;

import java.util.Hashtable;

/**
 * An app's activity: its layout declares a banner, it adds another at the top in code and shows an interstitial, and prints what its ads report.
 */
public class ExampleActivity extends Activity {

    public LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        layout = findViewById(R.id.example_layout);
        ((MiterixAd) findViewById(R.id.xml_banner)).setMiterixListener(new PrintingListener("xml banner"));

        Hashtable<MiterixAd.IaOptionalParams, String> targeting = new Hashtable<>();
        targeting.put(MiterixAd.IaOptionalParams.Key_Age, "34");
        targeting.put(MiterixAd.IaOptionalParams.Key_Keywords, "travel, food");
        targeting.put(MiterixAd.IaOptionalParams.Key_RequiredAdWidth, "320");
        targeting.put(MiterixAd.IaOptionalParams.Key_RequiredAdHeight, "50");
        MiterixAd.displayAd(this, layout, "example-app", MiterixAd.IaAdType.Banner, 60, targeting, new PrintingListener("banner"));
        MiterixAd.displayInterstitialAd(this, layout, "example-app", new PrintingListener("interstitial"));
    }

    /** Prints each ad event. */
    public static class PrintingListener implements MiterixAdListener {

        private final String name;

        public PrintingListener(String name) {
            this.name = name;
        }

        private void print(String event) {
            System.out.println(name + ": " + event);
        }

        @Override public void onIaAdReceived() { print("onIaAdReceived"); }
        @Override public void onIaDefaultAdReceived() { print("onIaDefaultAdReceived"); }
        @Override public void onIaAdFailed() { print("onIaAdFailed"); }
        @Override public void onIaAdClicked() { print("onIaAdClicked"); }
        @Override public void onIaAdResize() { print("onIaAdResize"); }
        @Override public void onIaAdResizeClosed() { print("onIaAdResizeClosed"); }
        @Override public void onIaAdExpand() { print("onIaAdExpand"); }
        @Override public void onIaAdExpandClosed() { print("onIaAdExpandClosed"); }
        @Override public void onIaDismissScreen() { print("onIaDismissScreen"); }
    }
}
