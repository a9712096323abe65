/*
 * Shows the static help layout and nothing else; it keeps no state and sets no listeners.
 */
package mag.com.example.bluetoothwidget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help screen opened from the main screen's help icon.
 */
public class Help extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
