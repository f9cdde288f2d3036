/*
 * Settings screen: after setting up its layout and toolbar, it hosts a SettingsFragment in
 * content_settings and reuses the main options menu with its opciones entry hidden.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.psapp_gaia.R;

import settings.SettingsFragment;
import app.base.ToolbarActivity;

public class SettingsActivity extends ToolbarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initToolbar();

		// replace rather than add, so a recreated activity ends up with only one settings
		// fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_settings, new SettingsFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.opciones);
		// The item stays in the inflated menu but is not shown on this screen.
		item.setVisible(false);
		return true;
	}
}
