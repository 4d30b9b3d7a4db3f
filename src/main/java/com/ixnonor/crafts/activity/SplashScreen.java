package com.ixnonor.crafts.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Forwards to MainActivity, handing on a deep link when one came with the launch. */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        String link = getIntent().getStringExtra("link");
        if (link != null) {
            main.putExtra("link", link);
        }
        startActivity(main);
        finish();
    }
}
