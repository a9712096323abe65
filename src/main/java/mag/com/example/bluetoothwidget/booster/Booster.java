/*
 * Builds the booster screen once, in onCreate. It applies the theme, restores the stored boost
 * into the label and a rotor it creates and sizes in code, and wires two controls. Each rotor move
 * stores the level through BoosterService and broadcasts it to the service. The switch stores
 * bboost and starts or stops the service to match.
 */
package mag.com.example.bluetoothwidget.booster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import mag.com.example.bluetoothwidget.InfoWidget;
import mag.com.example.bluetoothwidget.R;
import rotor.RotorView;

/**
 * The booster screen: the rotor sets the loudness boost (0..100, saved as "boost") and the switch
 * starts or stops BoosterService (saved as "bboost").
 */
public class Booster extends AppCompatActivity {

    public RotorView rotor;
    public TextView levelText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The chosen theme (mytheme 0..3), as on the main screen; the rotor's colour follows it.
        setTheme(new int[]{R.style.AppThemeDark, R.style.AppTheme, R.style.AppThemeWhite, R.style.AppThemeBleak}[prefs.getInt("mytheme", 0)]);
        // setTheme above must run before this inflation, or the views would take the manifest
        // theme. The array index is the stored number, so mytheme 2 selects AppThemeWhite.
        setContentView(R.layout.booster);
        // setBoost stores through the preferences that initEffects sets.
        BoosterService.initEffects(this);

        levelText = findViewById(R.id.textBoost);
        // The label and the rotor both start from the stored boost, or 0 when none is saved.
        levelText.setText(prefs.getInt("boost", 0) + "%");

        // 240 dp in pixels: on a screen of density 2.0, the rotor is 480 by 480 pixels.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        rotor = new RotorView(this, R.drawable.rotor_scale, R.drawable.rotor_knob, size, size);
        rotor.setRotorPercentage(prefs.getInt("boost", 0));
        rotor.setListener(new RotorView.RotorListener() {
            @Override
            public void onPercentChanged(int percentage) {
                BoosterService.setBoost(percentage, percentage, Booster.this);
                levelText.setText(percentage + "%");
                // The running service shows the new level in its notification.
                sendBroadcast(new Intent(InfoWidget.actionBoosterUpdate));
            }
        });
        ((FrameLayout) findViewById(R.id.layRotor)).addView(rotor);

        Switch boostSwitch = findViewById(R.id.switchBoost);
        boostSwitch.setChecked(prefs.getBoolean("bboost", false));
        boostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("bboost", isChecked).apply();
                // startService on a service that is already running only delivers another start
                // command; it creates no second instance.
                if (isChecked) {
                    startService(new Intent(Booster.this, BoosterService.class));
                } else {
                    stopService(new Intent(Booster.this, BoosterService.class));
                }
            }
        });
    }
}
