/*
 * Activity subclass whose onCreate only calls MiniAppActivity's version, adding no behaviour.
 */
package se.cylanex.barbell;

import android.os.Bundle;

import se.cylanex.miniapps.MiniAppActivity;

public class MainActivity extends MiniAppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
