/*
 * Screen that only shows the updater menu layout, with no behaviour of its own.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dralelor.kewltv_xbmc_updater.R;

public class TempClass extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_updater_menu);
	}
}
