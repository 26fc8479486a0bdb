/*
 * Activity that only displays the prefs layout resource, with no logic of its own.
 */
package com.telromex.telromex;

import android.app.Activity;
import android.os.Bundle;

public class PrefsActivity extends Activity
{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);
    }
   
}
