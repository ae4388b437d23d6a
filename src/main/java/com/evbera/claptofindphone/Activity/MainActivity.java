/*
 * Shows one on/off toggle for the background monitoring service and keeps its state in the app's
 * private preferences under Utill.screen. onCreate reads the saved flag to decide which of the two
 * images is visible. The two click listeners then swap the images, write the new flag and start or
 * stop SensorService. On launch, the screen is drawn from the saved flag rather than from whether
 * the service is actually running, so the two stay in step only through these listeners.
 */
package com.evbera.claptofindphone.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evbera.claptofindphone.R;

public class MainActivity extends Activity {

    /**
     * Static so the inner listener classes can reach it as MainActivity.sharedPreferences; it is
     * assigned in onCreate before any listener is attached.
     */
    private static SharedPreferences sharedPreferences;
    ImageView imageViewBack;
    ImageView imageViewOff;
    ImageView imageViewOn;
    /**
     * Loaded in onCreate with Utill.screenflag (false) as the default, so a fresh install shows
     * the off state.
     */
    boolean serviceOn = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.imageViewBack = (ImageView) findViewById(R.id.ImageViewBack);
        this.imageViewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests exist only from API 23 (M) onward, so older devices skip
            // this; request code 101 tags the batch.
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 101);
        }

        this.imageViewOff = (ImageView) findViewById(R.id.ImageViewOff);
        this.imageViewOn = (ImageView) findViewById(R.id.ImageViewOn);
        // Same file name and mode as SensorService and SettingActivity use, so all three read and
        // write one preference store.
        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        serviceOn = sharedPreferences.getBoolean(Utill.screen, Utill.screenflag);
        if (this.serviceOn) {
            Toast.makeText(getApplicationContext(), "Service is on !!", Toast.LENGTH_LONG).show();
            // The "on" image starts the service, so it is hidden while the service is running.
            this.imageViewOn.setVisibility(View.INVISIBLE);
            this.imageViewOff.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), "Service is off !!", Toast.LENGTH_LONG).show();
            this.imageViewOn.setVisibility(View.VISIBLE);
            this.imageViewOff.setVisibility(View.INVISIBLE);
        }
        this.imageViewOn.setOnClickListener(new ServiceOnClickListener());
        this.imageViewOff.setOnClickListener(new ServiceOffClickListener());
    }

    /**
     * Stops monitoring: shows the start image again, saves false with a synchronous commit, then
     * stops the service.
     */
    class ServiceOffClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        public void onClick(View v) {
            MainActivity.this.imageViewOn.setVisibility(View.VISIBLE);
            MainActivity.this.imageViewOff.setVisibility(View.INVISIBLE);
            MainActivity.sharedPreferences.edit().putBoolean(Utill.screen, false).commit();
            MainActivity.this.stopService(new Intent(MainActivity.this, SensorService.class));
        }
    }

    /**
     * Starts monitoring: swaps the images and saves true before starting the service, so reopening
     * this screen shows the running state.
     */
    @SuppressLint("WrongConstant")
    class ServiceOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            MainActivity.this.imageViewOn.setVisibility(View.INVISIBLE);
            MainActivity.this.imageViewOff.setVisibility(View.VISIBLE);
            MainActivity.sharedPreferences.edit().putBoolean(Utill.screen, true).commit();
            MainActivity.this.startService(new Intent(MainActivity.this, SensorService.class));
        }
    }
}
