package mx.com.fenteren.vallerealvisitante.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import mx.com.fenteren.vallerealvisitante.R;

/**
 * Opened from the login screen's help entry: how to log in with phone number, NIP and SMS code.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
