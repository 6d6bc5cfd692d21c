/*
 * Reads the raw licenses resource once in onCreate and shows it as UTF-8 text in a TextView.
 */
package com.pelladex.client.activity.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.pelladex.client.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the licenses of the libraries the app ships.
 */
public class LicenseActivity extends AppCompatActivity {
    private static final String LOG_TAG = LicenseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        TextView licenseView = (TextView) findViewById(R.id.license_text);
        licenseView.setText(readLicenses());
    }

    private String readLicenses() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks into memory; try-with-resources closes the stream even when a read
        // fails.
        try (InputStream in = getResources().openRawResource(R.raw.licenses)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // After a failed read, the text read so far is shown, possibly empty, rather than an
            // error.
            Log.e(LOG_TAG, "Could not read licenses.", e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
