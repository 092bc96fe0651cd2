package com.garmerio.floatingVideoPlayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * How-to screen: a short text on how the app is used.
 */
public class HowTo extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
    }
}
