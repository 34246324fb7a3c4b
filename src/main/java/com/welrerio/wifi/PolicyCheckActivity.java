/*
 * Launch activity that gates entry on policy consent. It releases the splash screen at once and,
 * when consent is still needed, shows a non-cancelable PolicyConfirmDialog. Otherwise it acts as
 * if consent was given. onPolicyResult stores the answer, opens MagicHome2FlutterActivity on
 * agreement, and always finishes. getResources pins the font scale to 1.0.
 */
package com.welrerio.wifi;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import androidx.core.splashscreen.SplashScreen;
import device.util.BindResponses;

public class PolicyCheckActivity extends ComponentActivity implements PolicyConfirmDialog.PolicyListener {

	private static boolean shouldDelayInit() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SplashScreen gate = SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);
		// shouldDelayInit always returns false, so the splash screen is dismissed as soon as the
		// first frame is ready.
		gate.setKeepOnScreenCondition(PolicyCheckActivity::shouldDelayInit);
		FrameLayout frameLayout = new FrameLayout(this);
		setContentView(frameLayout);
		if (needsPolicyConfirm()) {
			DialogFragment df = new PolicyConfirmDialog(this);
			df.setCancelable(false);
			df.show(getFragmentManager(), null);
		} else {
			onPolicyResult(true);
		}
	}

	@Override
	public void onPolicyResult(boolean confirmed) {
		// Stores the inverse of the answer. Agreeing clears the flag so later launches skip the
		// dialog; refusing keeps it true and only closes the activity.
		BindResponses.flutterPreferences(this).edit().putBoolean("flutter.needShowPolicy", !confirmed).apply();
		if (confirmed) {
			Intent i = new Intent(this, MagicHome2FlutterActivity.class);
			Intent originalIntent = getIntent();
			// Launch extras are copied so whatever started this activity reaches the Flutter
			// activity unchanged.
			if (originalIntent != null && originalIntent.getExtras() != null) {
				i.putExtras(originalIntent.getExtras());
			}
			startActivity(i);
		}
		finish();
	}

	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		// Keep the UI independent of the system font size setting
		if (configuration.fontScale != 1.0f) {
			Log.i("", "getResources: " + configuration.fontScale);
			// The modified configuration is applied to these resources and also used for a new
			// context, whose resources are returned.
			configuration.fontScale = 1.0f;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			Context configurationContext = createConfigurationContext(configuration);
			return configurationContext.getResources();
		}
		return super.getResources();
	}

	private boolean needsPolicyConfirm() {
		// A non-empty cached user-info value skips the dialog. Otherwise the stored flag decides,
		// defaulting to true on a first run.
		String token = BindResponses.flutterPreferences(this).getString("flutter.data_provide_user_info_cache", "");
		if (!token.isEmpty()) {
			return false;
		}
		return BindResponses.flutterPreferences(this).getBoolean("flutter.needShowPolicy", true);
	}

}
