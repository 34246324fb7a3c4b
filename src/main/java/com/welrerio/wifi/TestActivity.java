/*
 * Test screen with two buttons in a LinearLayout. One opens a Flutter page through
 * MagicHome2FlutterActivity.startPage with a fixed deviceId parameter. The other looks up
 * CloudBindService from ServiceLocator.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.bind.CloudBindService;
import service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class TestActivity extends AppCompatActivity {
	private Button createPollTestButton() {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		Button b = new Button(this);
		b.setText("轮询测试接口");
		b.setLayoutParams(p);
		b.setOnClickListener(TestActivity::onPollTestClick);
		return b;
	}

	private Button createFlutterJumpButton() {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		Button b = new Button(this);
		b.setText("跳转测试Flutter");
		b.setLayoutParams(p);
		b.setOnClickListener(this::onFlutterJumpClick);
		return b;
	}

	private static void onPollTestClick(View v) {
		CloudBindService bindProvider = ServiceLocator.getService(CloudBindService.class);
	}

	private void onFlutterJumpClick(View v) {
		Map<String, Object> params = new HashMap<>();
		// The id is autoboxed to a Long in the Object-valued map.
		params.put("deviceId", 1491589276989865985L);
		MagicHome2FlutterActivity.startPage(this, 102, "apBindFinish", params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A LinearLayout defaults to horizontal orientation, so the Flutter button sits left of
		// the poll button.
		LinearLayout l = new LinearLayout(this);
		l.addView(createFlutterJumpButton());
		l.addView(createPollTestButton());
		setContentView(l);
	}
}
