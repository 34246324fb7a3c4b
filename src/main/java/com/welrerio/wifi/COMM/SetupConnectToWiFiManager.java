/*
 * Drives a four-step Wi-Fi setup: network-change check, router join, device discovery, then remote
 * authorization, each run by its own checker object. start() schedules a Timer that calls
 * updateProgress about once a second. That method starts the first unfinished step and reports a
 * weighted progress fraction. Each checker's finish callback either sets that step's done flag, so
 * the next tick moves on, or ends the run through finish(). Listener callbacks are passed through
 * the Handler, so they run on the thread whose Looper the Handler was bound to.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import sdk.SdkInitializer;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetupConnectToWiFiManager {

	public interface ProgressListener {
		void onFinished(SetupConnectToWiFiManager manager, FinishedType type);

		void onProgress(SetupConnectToWiFiManager manager, float val);

		void onError(SetupConnectToWiFiManager manager, String data);

		void onNetworkChanged();
	}

	public enum FinishedType {
		FinishedType_NetworkNotChange,
		FinishedType_NetworkToRouterFailed,
		FinishedType_DiscorveDeviceFailed,
		FinishedType_Success,
		FinishedType_Success_RemoteOnly,
		FinishedType_Success_LocalOnly
	}

	private SetupConnectToWiFiManager self = this;
	private boolean networkStarted = false;
	private boolean routerStarted = false;
	private boolean deviceStarted = false;
	private boolean remoteStarted = false;
	/**
	 * Done flags are set from checker callbacks and read by updateProgress on the Timer thread to
	 * choose the current step; discoveryDone means the outcome was decided without, or after, the
	 * remote step.
	 */
	private boolean networkStepDone;
	private boolean routerStepDone;
	private boolean deviceStepDone;
	private boolean discoveryDone;
	/**
	 * Guard used by finish() so only the first outcome is ever delivered, even when several
	 * checkers end.
	 */
	Boolean finished = false;
	ProgressListener listener;
	SetupNetworkChangeChecker networkCheck;
	SetupNetworkToRouterChecker routerConnect;
	SetupDeviceDiscoverChecker deviceSearch;
	SetupRemoteAuthorizeChecker remoteLogin;
	WifiInfo wifiInfo;
	Timer timer;
	String ssid = "";
	String deviceId = "";
	BaseDeviceInfo deviceInfo = null;
	String routerPassword = "";
	String userToken;
	boolean localMode = false;
	/**
	 * Message codes: 0 is progress (Float), 1 is finished (FinishedType), 2 is an error text
	 * (String), 3 is network changed; with no listener set the message is dropped. The no-argument
	 * Handler binds to the Looper of the thread constructing this manager, which must have one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 0:
					Float progress = (Float) message.obj;
					if(listener != null) {
						listener.onProgress(self, progress);
					}
					break;
				case 1:
					FinishedType type = (FinishedType) message.obj;
					if (listener != null) {
						listener.onFinished(self, type);
					}

					break;
				case 2:
					String data = (String) message.obj;
					if (listener != null) {
						listener.onError(self, data);
					}
					break;
				case 3:
					if (listener != null) {
						listener.onNetworkChanged();
					}
					break;
			}
		}
	};


	public SetupConnectToWiFiManager(WifiInfo wifiInfo, String ssid, BaseDeviceInfo deviceInfo, String routerPassword, String deviceId, String userToken, boolean localMode) {
		this.wifiInfo = wifiInfo;
		this.ssid = ssid;
		this.deviceInfo = deviceInfo;
		this.deviceId = deviceId;
		this.routerPassword = routerPassword;
		this.localMode = localMode;
		this.userToken = userToken;
	}

	/**
	 * Sends a final progress of 1.0 before the finished message and stops the timer; any later
	 * call is ignored.
	 */
	private synchronized void finish(FinishedType type) {
		if (!finished) {
			finished = true;
			postProgress(1.0F);
			stopTimer();
			Message message = handler.obtainMessage(1);
			message.obj = type;
			handler.sendMessage(message);
		}

	}

	private void postProgress(Float progress) {
		Message message = handler.obtainMessage(0);
		message.obj = progress;
		handler.sendMessage(message);
	}

	private synchronized void postNetworkChanged() {
		Message message = handler.obtainMessage(3);
		handler.sendMessage(message);
	}

	/**
	 * Runs only after the discovery step has ended, so deviceSearch is set; its checking is
	 * cancelled before authorization, which receives the matchedInitial result.
	 */
	private void startRemoteLogin() {
		if(deviceSearch != null) {
			deviceSearch.cancelChecking();
		}
		remoteLogin = new SetupRemoteAuthorizeChecker(deviceInfo, deviceId, userToken);
		remoteLogin.setListener((checker) -> onRemoteFinished(checker));
		remoteLogin.startChecking(deviceSearch.matchedInitial);
	}

	private void startDeviceSearch() {
		deviceSearch = new SetupDeviceDiscoverChecker(wifiInfo.getSsid(), ssid, deviceInfo, deviceId, userToken, localMode);
		deviceSearch.setListener(checker -> {
			deviceStepDone = true;
			SetupDeviceDiscoverChecker deviceChecker = (SetupDeviceDiscoverChecker) checker;
			// In local mode, or once the SDK is initialized, discovery alone decides: matched
			// gives LocalOnly, otherwise DiscorveDeviceFailed. Setting discoveryDone makes the
			// next tick stop the timer instead of starting the remote step.
			if(localMode || SdkInitializer.initialized) {
				discoveryDone = true;
				if(deviceChecker.matched) {
					self.finish(FinishedType.FinishedType_Success_LocalOnly);
				} else {
					self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
				}
				return;
			}
			// Otherwise the remote step follows unless neither matched nor matchedInitial holds.
			if(!deviceChecker.matched && !deviceChecker.matchedInitial) {
				self.finish(FinishedType.FinishedType_DiscorveDeviceFailed);
				return;
			}
			// When matched, a non-empty found device id from getDeviceToken is delivered through
			// the error channel (code 2).
			if(deviceChecker.matched) {
				String msg = getDeviceToken();
				if(msg == null || msg.isEmpty()) {
					return;
				}
				self.postError(msg);
			}
		});
		deviceSearch.startChecking();
	}

	private void startRouterConnect() {
		routerConnect = new SetupNetworkToRouterChecker(wifiInfo, routerPassword);
		routerConnect.setListener(new SetupCheckerBase.CheckFinishedListener() {
			@Override
			public void onFinished(SetupCheckerBase checker) {
				routerStepDone = true;
				SetupNetworkToRouterChecker router = (SetupNetworkToRouterChecker) checker;
				if(router.connected == false) {
					self.finish(FinishedType.FinishedType_NetworkToRouterFailed);
				}
			}
		});
		// Android 10 (Q) and later use startChecking; older versions call startJoiningRouter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			routerConnect.startChecking();
		} else {
			routerConnect.startJoiningRouter();
		}
	}

	private void startNetworkCheck() {
		networkCheck = new SetupNetworkChangeChecker(ssid);
		networkCheck.setListener(new SetupCheckerBase.CheckFinishedListener() {
			@Override
			public void onFinished(SetupCheckerBase checker) {
				networkStepDone = true;
				SetupNetworkChangeChecker networkChecker = (SetupNetworkChangeChecker) checker;
				// An unchanged network ends setup. Otherwise onNetworkChanged fires, and the set
				// done flag lets the next tick start the router step.
				if (!networkChecker.changed) {
					self.finish(FinishedType.FinishedType_NetworkNotChange);
				} else {
					self.postNetworkChanged();
				}
			}
		});
		networkCheck.startChecking();
	}

	// Overall progress: network 10%, router 30%, device discovery 30%, remote authorization 30%
	private void updateProgress() {
		// Each branch returns, so one step is handled per tick. Its start is posted to the Handler
		// once, guarded by its started flag. Example: router progress 0.5 posts 0.5*0.3+0.1 =
		// 0.25. A step at 1.0 posts nothing; finish() posts the 1.0.
		float progress = 0f;
		if (!networkStepDone) {
			if (!networkStarted) {
				networkStarted = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						self.startNetworkCheck();
					}
				});
			}
			progress = networkProgress();
			if (progress < 1.0F) {
				postProgress(progress * 0.1F);
			}
			return;
		}
		if (!routerStepDone) {
			if (!routerStarted) {
				routerStarted = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						self.startRouterConnect();
					}
				});
			}
			progress = routerProgress();
			if (progress < 1.0F) {
				postProgress(progress * 0.3F + 0.1F);
			}
			return;
		}
		if (!deviceStepDone) {
			if (!deviceStarted) {
				deviceStarted = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						self.startDeviceSearch();
					}
				});
			}
			progress = deviceProgress();
			if (progress < 1.0F) {
				postProgress(progress * 0.3F + 0.1F + 0.3F);
			}
			return;
		} else if (discoveryDone) {
			stopTimer();
			return;
		}
		if (!remoteStarted) {
			remoteStarted = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					self.startRemoteLogin();
				}
			});
		}
		progress = remoteProgress();
		if (progress < 1.0F) {
			postProgress(progress * 0.3F + 0.1F + 0.3F + 0.3F);
		}
	}

	private float networkProgress() {
		return networkCheck == null ? 0.0F : networkCheck.getProgress();
	}

	private float routerProgress() {
		return routerConnect == null ? 0.0F : routerConnect.getProgress();
	}

	private float deviceProgress() {
		return deviceSearch == null ? 0.0F : deviceSearch.getProgress();
	}

	private float remoteProgress() {
		// Once discoveryDone is set this reports 1.0, so updateProgress posts no further progress.
		if(discoveryDone) {
			return 1.0f;
		} else {
			return remoteLogin == null ? 0.0F : remoteLogin.getProgress();
		}
	}

	/**
	 * Authorized plus matched gives Success, authorized alone gives RemoteOnly, and a failed
	 * authorization falls back to LocalOnly.
	 */
	private void onRemoteFinished(SetupCheckerBase checker) {
		discoveryDone = true;
		FinishedType type;
		if(remoteLogin.authorized) {
			if(deviceSearch.matched) {
				type = FinishedType.FinishedType_Success;
			} else {
				type = FinishedType.FinishedType_Success_RemoteOnly;
			}
		} else {
			type = FinishedType.FinishedType_Success_LocalOnly;
		}
		self.finish(type);
	}

	private synchronized void postError(String data) {
		Message message = handler.obtainMessage(2);
		message.obj = data;
		handler.sendMessage(message);
	}

	public void setProgressListener(ProgressListener progressListener) {
		listener = progressListener;
	}

	public void start() {
		// A cancelled Timer cannot be rescheduled, so any earlier one is cancelled and a new one
		// is made. The first run is immediate (new Date()), then every 1000 ms.
		stopTimer();
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				updateProgress();
			}
		};
		timer.schedule(task, new Date(), 1000L);
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}

	}

	public String getDeviceToken() {
		// Returns "" while discovery has not been created yet.
		return deviceSearch == null ? "" : deviceSearch.getFoundDeviceId();
	}
}
