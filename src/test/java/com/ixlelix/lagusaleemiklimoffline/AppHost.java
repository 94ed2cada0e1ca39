package com.ixlelix.lagusaleemiklimoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part that Robolectric leaves to its host: it creates each service the app
 * starts or binds, hands the bound ones' binders to bindService, delivers every recorded start,
 * destroys an IntentService that has stopped itself, and runs the app's background work
 * (AsyncTasks, IntentService workers) until all is quiet. The device's media decoder is
 * Robolectric's: every track is TRACK_MILLIS long.
 */
final class AppHost {

	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication system = shadowOf(app);
	final PausedExecutorService background = new PausedExecutorService();
	final Map<String, Service> services = new HashMap<>();
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	ActivityController<Audio481635> controller;
	private int startId;

	/**
	 * The intents the screen binds its services with. Robolectric records a bind among the
	 * started services too; these are only ever bound, so they are not delivered as starts.
	 */
	private final List<Intent> bindOnly = Arrays.asList(
			new Intent("com.ixlelix.lagusaleemiklimoffline.audio.action.START", null, app, AudioService.class),
			new Intent(app, AudioCacheService.class));

	AppHost() {
		// Each test is a fresh process: no receivers, cache maps or track arrays left by an earlier test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ShadowTrackArrays.reset();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		for (Intent intent : bindOnly) {
			bindable(intent);
		}
		// playTrack binds with its play intent when the service is not bound yet.
		bindable(new Intent("com.ixlelix.lagusaleemiklimoffline.audio.action.PLAY", null, app, AudioService.class));
	}

	private void bindable(Intent intent) {
		ComponentName name = intent.getComponent();
		system.setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name.getClassName()).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(String className) {
		return (S) services.computeIfAbsent(className, name -> {
			try {
				return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Opens the screen as the launcher does and lets everything it starts finish.
	 */
	Audio481635 start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio481635.class, launcher).setup();
		settle();
		return controller.get();
	}

	/**
	 * Delivers recorded service starts and runs background work and the main looper until none
	 * is left.
	 */
	void settle() {
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = system.getNextStartedService();
			if (intent != null) {
				if (bindOnly.stream().noneMatch(intent::filterEquals)) {
					Service service = service(intent.getComponent().getClassName());
					lastStartIds.put(service, ++startId);
					service.onStartCommand(intent, 0, startId);
				}
				continue;
			}
			boolean busy = background.runAll() > 0;
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(worker).idle();
				}
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && system.peekNextStartedService() == null
					&& !services.values().removeIf(this::destroyIfStopped)) {
				return;
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	/**
	 * The system destroys an IntentService once it has stopped itself with its last start's id.
	 */
	private boolean destroyIfStopped(Service service) {
		if (service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(service, -1)) {
			service.onDestroy();
			return true;
		}
		return false;
	}
}
