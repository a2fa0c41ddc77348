/*
 * Reads the level number once in onCreate, shows it in the home text colour from the settings, and
 * Play forwards it to GameActivity under the same extra key it arrived with. isNetworkAvailable is
 * a static helper that needs only a Context.
 */
package com.telsavik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telsavik.models.Settings;

/**
 * Home screen. It shows the level that Play opens: the one GameActivity passes back, else the
 * highest level reached.
 */
public class MainActivity extends Activity {

    private int levelNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A missing preference counts as level 1, so a first run starts there.
        int maxLevelNum = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .getInt(getString(R.string._key_MaxLevel_), 1);
        // The extra wins over the stored value, so a game that sends the player back can show its
        // own level even if it is lower.
        levelNum = getIntent().getIntExtra(getString(R.string._intentExtraKey_LevelNum_), maxLevelNum);

        TextView levelNumber = findViewById(R.id.homeLevelNumber);
        levelNumber.setText(String.valueOf(levelNum));
        levelNumber.setTextColor(Settings.getInstance(getAssets()).getHomeLevelNumberTextColor());
    }

    public void goPlay(View v) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
