/*
 * Keeps the widget current while it exists. This started, unbound service receives action intents
 * from the widget provider and from widget clicks, changes shared static state on Cc2Builder,
 * Cc2MiddleInitializer and Cc2BatteryInitializer, and then asks Cc2WidgetUpdater to redraw. A
 * screen on/off receiver stays registered for the service's whole lifetime. It toggles a second
 * group of triggers (system settings, calendar, battery, power, date/time, weather and UNITY_URI
 * content), each of which ends in updateWidget, so none of these sources causes redraws while the
 * screen is off.
 */
package com.motorola.commandcenter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.motorola.commandcenter.weather.Weather;

public class CmdCenterService extends Service {
	/**
	 * Last charge_rate extra seen by the battery receiver. It starts at 0, so a first broadcast
	 * carrying any other value, including the -1 default for a missing extra, counts as a change
	 * and forces a redraw.
	 */
	private int mChargeRate = 0;
	private Vibrator mVibrator;
	/**
	 * On screen on, the triggers are re-registered and the widget is redrawn at once, because
	 * changes made while the screen was off were not observed. On screen off, the triggers are
	 * dropped.
	 */
	private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action == null || action.isEmpty())
					return;

				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					registerTriggers();
					updateWidget();
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					unregisterTriggers();
				}
			}
		}
	};

	private BroadcastReceiver mBatteryStateReceiver = new BroadcastReceiver() {
		// Last whole percentage seen; -1 marks that no reading has been taken yet.
		private int percentage = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			int newPercentage;
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Float division turns level and scale into a fraction. For example, level 150 with
			// scale 200 gives 0.75 and a percentage of 75. If both extras are missing, -1 / -1
			// gives 1.0 and so 100.
			float batteryPercent = (float) level / scale;
			newPercentage = (int) (batteryPercent * 100);
			boolean isUpdateWidgetNeeded = false;
			if (newPercentage != percentage) {
				if (Utils.dLogging())
					Utils.dLog("CommandCenterService", "percentage change from "
							+ percentage + " to " + newPercentage);

				isUpdateWidgetNeeded = true;
				percentage = newPercentage;
			}
			int oldChargeRate = mChargeRate;
			mChargeRate = intent.getIntExtra("charge_rate", -1);
			if (mChargeRate != oldChargeRate) {
                if (Utils.dLogging())
                    Utils.dLog("CommandCenterService", "mChargeRate = " + mChargeRate + ", oldChargeRate = " + oldChargeRate);
                // charge rate 3 is turbo charging
                if (mChargeRate == 3) {
                    // Only the stable OPEN and CLOSED states switch to their turbo variants. A
                    // state that is mid-animation is left as is, but mTurboPlugged is still set.
                    if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN) {
                        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPEN_TURBO;
                    } else if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSED) {
                        Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED_TURBO;
                    }
                    if (Utils.dLogging())
                        Utils.dLog("CommandCenterService", "mChargeRate is turbo, set turboPlugged = true");
                    Cc2Builder.mTurboPlugged = true;
                } else if (mChargeRate == 0) {
                    // charging stopped after turbo charging
                    if (oldChargeRate == 3) {
                        // Even after turbo charging ends, the widget is put into, or kept in, its
                        // turbo state, and only mTurboPlugged is cleared. The turbo view stays
                        // until a CLEAR_TURBO action or a wing click moves the state on.
                        if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN) {
                            Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPEN_TURBO;
                        } else if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSED) {
                            Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED_TURBO;
                        }
                        if (Utils.dLogging())
                            Utils.dLog("CommandCenterService", "chargerate is none, oldrate is turbo, set turboPlugged = false");
                        Cc2Builder.mTurboPlugged = false;
                    }
                } else {
                    // Any other rate, or a drop to 0 that did not follow 3, changes no widget
                    // state but still triggers a redraw below.
                    if (Utils.dLogging())
                        Utils.dLog("CommandCenterService", "mChargeRate = " + mChargeRate);
                }
				isUpdateWidgetNeeded = true;
			}
			// At most one redraw per broadcast, even when both the percentage and the charge rate
			// changed.
			if (isUpdateWidgetNeeded)
				updateWidget();
		}
	};
	private BroadcastReceiver mChargeStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateWidget();
		}
	};
	private BroadcastReceiver mDateTimeChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateWidget();
		}
	};
	/**
	 * The Handler is created during field initialization, on the thread that constructs the
	 * service, so onChange callbacks run on that thread's looper.
	 */
	private ContentObserver mAlarmObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateWidget();
		}

		// This overload only calls super, whose default implementation forwards to
		// onChange(boolean). The redraw therefore happens whichever overload the resolver invokes.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	};

	/* broadcast receiver to get changes in calendar provider */
	private final BroadcastReceiver mProviderChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Utils.dLogging())
				Utils.dLog("CommandCenterService",
						"provider receiver intent: " + intent.toString());

			updateWidget();
		}
	};

	/* content observer to get changes from weather service */
	private ContentObserver mWeatherObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateWidget();
		}

		// As in mAlarmObserver, this goes through super to onChange(boolean), which redraws.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	};

	/**
	 * Redraws on any change under Constants.UNITY_URI, with the same forwarding between the two
	 * onChange overloads as the other observers.
	 */
	private ContentObserver mUnityObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateWidget();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		/* register for what we really need on create() */
		registerScreenOnOffReceiver();
		mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);

		// If the screen is off now, the triggers are left unregistered until the screen-on
		// broadcast arrives.
		if (powerMgr.isScreenOn()) {
			registerTriggers();
		}
		// Paired with MetricsIntentService.stopMetrics in the provider's onDisabled.
		MetricsIntentService.startMetrics(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// The intent is null when the system recreates this sticky service after killing it. In
		// that case nothing is done beyond returning START_STICKY.
		if (intent != null) {
			String action = intent.getAction();

			if (Utils.dLogging())
				Utils.dLog("CommandCenterService", "onStartCommand action ="
						+ action);

			// ON_UPDATE and ON_ENABLED both broadcast the weather start request and record a
			// transit, but only ON_UPDATE redraws.
			if ("com.motorola.commandcenter.action.ACTION_ON_UPDATE".equals(action)) {
				sendBroadcast(new Intent(
						"com.motorola.commandcenter.weather.action.START_WEATHER_SERVICE"));

				updateWidget();
				Utils.recordWidgetTransits(this);
			} else if ("com.motorola.commandcenter.action.ACTION_ON_ENABLED".equals(action)) {
				sendBroadcast(new Intent(
						"com.motorola.commandcenter.weather.action.START_WEATHER_SERVICE"));

				Utils.recordWidgetTransits(this);
			} else if ("com.motorola.commandcenter.action.WING_CLICKED".equals(action)) {
				// The state must advance before updateWidget so the redraw shows the new state.
				doV2WingClick();
				updateWidget();
				Utils.recordWidgetTransits(this);

			} else if ("com.motorola.commandcenter.action.REFRESH_WIDGET".equals(action)) {
				updateWidget();
			} else if ("com.motorola.commandcenter.action.UPDATE_TOOLTIP".equals(action)) {
				// The current tooltip state is the fallback, so an intent without the extra leaves
				// the state unchanged.
				int tooltipstate = Cc2Builder.mTooltipState;
				tooltipstate = intent
						.getIntExtra(
								"com.motorola.commandcenter.extra.TOOLTIP_STATE",
								tooltipstate);
				Utils.setTooltipState(this.getApplicationContext(), tooltipstate);
				updateWidget();
			} else if ("com.motorola.commandcenter.action.HIDE_SETTINGS".equals(action)) {
				Cc2MiddleInitializer.mShowSettings = false;
				updateWidget();
			} else if ("com.motorola.commandcenter.action.CHANGE_COLOR".equals(action)) {
				if (Utils.dLogging())
					Utils.dLog("CommandCenterService", "GOT ACTION CHANGE COLOR");
				int color = intent.getIntExtra(
						"com.motorola.commandcenter.extra.ACCENT_COLOR",
						0);
				// Indices outside 0..7, the range used by Constants.PHYSICAL_ACCENT_COLOR_MAP,
				// fall back to 0. For example, 9 becomes 0, and so does a missing extra.
				if (color < 0 || color > 7)
					color = 0;
				Cc2BatteryInitializer.mAccentColor = color;
				if (Utils.dLogging())
					Utils.dLog("CommandCenterService", "color is : " + color);
				updateWidget();
			} else if ("com.motorola.commandcenter.action.CLEAR_TURBO".equals(action)) {
				if (Utils.dLogging())
					Utils.dLog("CommandCenterService", "Clear turbo view");
				// Only the two stable turbo states map back to their plain forms. OPENING_TURBO
				// and CLOSING_TURBO are left alone, yet the widget is still redrawn.
				if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.OPEN_TURBO) {
					Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPEN;
				} else if (Cc2Builder.mCurrentState == Cc2Builder.Cc2WidgetState.CLOSED_TURBO) {
					Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
				}
				updateWidget();
			}
		}

		// Asks the system to recreate the service after it is killed; the restart arrives with a
		// null intent, which the check above handles.
		return START_STICKY;
	}

	/**
	 * Advances the widget's open/closed state machine by one click. From a stable state (OPEN,
	 * CLOSED, OPEN_TURBO, CLOSED_TURBO) it vibrates and starts the opposite animation. A click
	 * during an animation jumps straight to that animation's end state without vibrating. For
	 * example, CLOSED becomes OPENING with a vibration, and a second click turns OPENING into
	 * OPEN. Turbo and plain states never lead into each other, and any other state is left
	 * unchanged.
	 */
	private void doV2WingClick() {
		switch (Cc2Builder.mCurrentState) {
		case OPEN:
			vibrate(110L);
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSING;
			break;

		case OPENING_TURBO:
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPEN_TURBO;
			break;

		case CLOSED_TURBO:
			vibrate(110L);
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPENING_TURBO;
			break;

		case OPENING:
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPEN;
			break;

		case CLOSING_TURBO:
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED_TURBO;
			break;

		case OPEN_TURBO:
			vibrate(110L);
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSING_TURBO;
			break;

		case CLOSING:
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.CLOSED;
			break;

		case CLOSED:
			vibrate(110L);
			Cc2Builder.mCurrentState = Cc2Builder.Cc2WidgetState.OPENING;
			break;

		default:
			break;
		}
	}

	/**
	 * Every redraw in this service goes through here, handing the application context to
	 * Cc2WidgetUpdater.
	 */
	private void updateWidget() {
		if (Utils.dLogging())
			Utils.dLog("CommandCenterService", "calling update widget intent service");
		Cc2WidgetUpdater.updateWidget(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// Triggers come first. If the screen is already off they are gone, and the helpers swallow
		// the resulting IllegalArgumentException so teardown continues.
		unregisterTriggers();
		unregisterScreenOnOffReceiver();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding returns no interface.
		return null;
	}

	private void registerScreenOnOffReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOnOffReceiver, filter);
	}

	private void unregisterScreenOnOffReceiver() {
		unregisterReceiver(mScreenOnOffReceiver);
	}

	private void registerTriggers() {
		registerAlarmObserver();
		registerProviderChangedReceiver();
		registerBatteryStateReceiver();
		registerChargeStateReceiver();
		registerDateTimeChangeReceiver();
		registerWeatherObserver();
		registerUnityObserver();

	}

	/**
	 * Each helper tolerates a receiver or observer that is not registered. Calling this again, as
	 * onDestroy does after a screen-off, therefore does not throw.
	 */
	private void unregisterTriggers() {
		unregisterAlarmObserver();
		unregisterProviderChanged();
		unregisterBatteryStateReceiver();
		unregisterChargeStateReceiver();
		unregisterDateTimeChangeReceiver();
		unregisterWeatherObserver();
		unregisterUnityObserver();
	}

	/**
	 * Registered with descendants on the whole Settings.System tree, so any system setting change
	 * redraws the widget, not just alarm-related ones.
	 */
	private void registerAlarmObserver() {
		getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, mAlarmObserver);

	}

	private void unregisterAlarmObserver() {
		doUnregisterObserver(mAlarmObserver);
	}

	private void registerWeatherObserver() {
		getContentResolver().registerContentObserver(
				Weather.Widget.CONTENT_URI, true, mWeatherObserver);
	}

	private void unregisterWeatherObserver() {
		doUnregisterObserver(mWeatherObserver);
	}

	private void registerUnityObserver() {
		getContentResolver().registerContentObserver(Constants.UNITY_URI, true,
				mUnityObserver);
	}

	private void unregisterUnityObserver() {
		doUnregisterObserver(mUnityObserver);
	}

	private void registerDateTimeChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		registerReceiver(mDateTimeChangeReceiver, filter);
	}

	private void unregisterDateTimeChangeReceiver() {
		doUnregisterReceiver(mDateTimeChangeReceiver);
	}

	private void registerProviderChangedReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
		// Only provider-changed broadcasts whose data is a content: URI with authority
		// com.android.calendar match. Changes in other providers are ignored.
		filter.addDataScheme("content");
		filter.addDataAuthority("com.android.calendar", null);

		registerReceiver(mProviderChangedReceiver, filter);
	}

	private void unregisterProviderChanged() {
		doUnregisterReceiver(mProviderChangedReceiver);
	}

	private void registerBatteryStateReceiver() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery intent
		// immediately and the receiver gets a reading each time the triggers are registered.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(mBatteryStateReceiver, filter);
	}

	private void unregisterBatteryStateReceiver() {
		doUnregisterReceiver(mBatteryStateReceiver);
	}

	private void registerChargeStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mChargeStateReceiver, filter);
	}

	private void unregisterChargeStateReceiver() {
		doUnregisterReceiver(mChargeStateReceiver);
	}

	/**
	 * Logs and ignores IllegalArgumentException so that one failing observer does not stop the
	 * rest of unregisterTriggers.
	 */
	private void doUnregisterObserver(ContentObserver observer) {
		try {
			getContentResolver().unregisterContentObserver(observer);
		} catch (IllegalArgumentException e) {
			if (Utils.dLogging())
				Utils.dLog("CommandCenterService", "Exception unregistering observer: " + e);
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * which happens when the triggers were already dropped at screen off.
	 */
	private void doUnregisterReceiver(BroadcastReceiver receiver) {
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			if (Utils.dLogging())
				Utils.dLog("CommandCenterService", "exception unregistering receiver: " + e);
		}
	}

	/**
	 * Plays the pattern {0, 0, vibratePattern} once, since a repeat index of -1 means no repeat.
	 * The given length is placed as the third pattern entry. Nothing happens if the vibrator
	 * service was not obtained.
	 */
	private void vibrate(long vibratePattern) {
		if (mVibrator != null) {
			mVibrator.vibrate(new long[] { 0, 0, vibratePattern }, -1);
		}
	}
}
