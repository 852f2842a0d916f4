/*
 * Settings screen built from the konfig XML preference resource, saving to the default shared
 * preferences.
 */
package com.jalvelin.shalat;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Pref extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.konfig);
	}
	
}
