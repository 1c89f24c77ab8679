package cz.melvaro.wattconfigm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Settings screen opened by a tap on the widget. It edits the connection that the widget reads
 * from the "settings" preferences: the active profile and that profile's IP address and port.
 */
public class MainActivity extends Activity {

    private SharedPreferences prefs;

    private EditText editProfile;
    private EditText editIpAddress;
    private EditText editPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        final int activeProfile = Integer.parseInt(prefs.getString("active_profile", "1"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The widget parses the profile as an int, so only digits are accepted.
        editProfile = addField(layout, "Profile", String.valueOf(activeProfile), InputType.TYPE_CLASS_NUMBER);
        editIpAddress = addField(layout, "IP address", prefs.getString(String.format("profile%d_ip", activeProfile), ""), InputType.TYPE_CLASS_TEXT);
        editPort = addField(layout, "Port", prefs.getString(String.format("profile%d_port", activeProfile), ""), InputType.TYPE_CLASS_NUMBER);

        Button btnSave = new Button(this);
        btnSave.setText("Save");
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(btnSave);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, String value, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    /**
     * Writes under the widget's keys, then has every widget fetch again from the new address.
     */
    private void save() {
        // Keys are formatted from the parsed number as the widget does, so "01" selects profile 1.
        final int activeProfile = Integer.parseInt(editProfile.getText().toString());
        prefs.edit()
                .putString("active_profile", String.valueOf(activeProfile))
                .putString(String.format("profile%d_ip", activeProfile), editIpAddress.getText().toString())
                .putString(String.format("profile%d_port", activeProfile), editPort.getText().toString())
                .apply();
        StatsWidgetProvider.forceUpdate(this);
    }
}
