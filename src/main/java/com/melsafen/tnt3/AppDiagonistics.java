/*
 * Inflates the same layout as ActivityDemo and clears the action bar title, but wires up no rows,
 * checks, listeners or receivers.
 */
package com.melsafen.tnt3;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AppDiagonistics extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        getSupportActionBar().setTitle(null);

    }
}
