/*
 * Shows and edits two reader preferences kept in the app's default SharedPreferences: an
 * auto-resume flag under "auto_resume" and an orientation choice under "orientation". onCreate
 * first loads each stored value into its control and then attaches listeners. Each listener writes
 * the new value back at once through the two Update methods. The orientation is stored as an int
 * (0 auto, 1 portrait, 2 landscape), and the same codes are used when reading and writing.
 */
package com.pritafen.android.icomiks.menu_activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pritafen.android.icomiks.R;

public class MenuSettingsActivity extends Activity {

	RadioButton mOrientAutoRadioButton;
	RadioButton mOrientPortraitRadioButton;
	RadioButton mOrientLandscapeRadioButton;
	RadioGroup mReaderOrientationGroup;
	CheckBox mAutoResumeCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_settings);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mAutoResumeCheckbox = (CheckBox)findViewById(R.id.autoresume_checkbox);
		// Defaults to checked when nothing is stored yet. The listener is attached after
		// setChecked, so loading the stored value does not write it back.
		mAutoResumeCheckbox.setChecked(prefs.getBoolean("auto_resume", true));
		mAutoResumeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UpdateAutoResumeOption(isChecked);
			}
		});

		// Stored orientation option: 0 = auto, 1 = portrait, 2 = landscape
		int orientSelection = prefs.getInt("orientation", 0);
		mReaderOrientationGroup = (RadioGroup)findViewById(R.id.orient_option);

		// A stored value outside 0 to 2 matches no branch, which leaves the group as the layout
		// set it.
		if (orientSelection == 0) {
			mReaderOrientationGroup.check(R.id.radio_auto);
		}
		else if (orientSelection == 1) {
			mReaderOrientationGroup.check(R.id.radio_portrait);
		}
		else if (orientSelection == 2) {
			mReaderOrientationGroup.check(R.id.radio_landscape);
		}

		mOrientAutoRadioButton = (RadioButton)findViewById(R.id.radio_auto);
		// These are click listeners, so the group.check calls above do not trigger them and
		// restoring the selection writes nothing. Each button saves only its own code.
		mOrientAutoRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateOrientationOption(0);
			}
		});
		mOrientPortraitRadioButton = (RadioButton)findViewById(R.id.radio_portrait);
		mOrientPortraitRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateOrientationOption(1);
			}
		});
		mOrientLandscapeRadioButton = (RadioButton)findViewById(R.id.radio_landscape);
		mOrientLandscapeRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateOrientationOption(2);
			}
		});
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Returns true for any item. Only the home (up) item acts, closing the screen.
		switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    default:
	        break;
	    }

		return true;
	}

	private void UpdateAutoResumeOption(boolean auto) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("auto_resume", auto);
		// commit saves synchronously on the calling UI thread before returning, and its success
		// result is not used.
		editor.commit();
	}

	/**
	 * Stores the code passed by the radio listeners: 0 auto, 1 portrait, 2 landscape.
	 */
	private void UpdateOrientationOption(int option) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt("orientation", option);
		editor.commit();
	}
}
