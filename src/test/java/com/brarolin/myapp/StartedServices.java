/*
 * Stands in for the Android service host in tests, holding one instance per service class in a map
 * keyed by class name. get() creates an instance and registers its binder for the bind intents
 * that screens use. run() drains the intents that Robolectric records as started and passes each
 * to deliver(). deliver() chooses between onStartCommand and onHandleIntent. Once a test is done,
 * destroy() should be called so the services' receivers are released.
 */
package com.brarolin.myapp;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services that the app starts and binds, one instance per class as Android keeps them,
 * on the test's thread. An intent service handles its intents in order, while a cancel goes to
 * onStartCommand, which acts on it while the service works; any other service gets onStartCommand.
 */
class StartedServices
{
	/**
	 * The keys are class names, which is why get() and deliver() always reach the same instance
	 * for a given class.
	 */
	private final Map<String, Service> instances = new HashMap<>();

	/**
	 * The running instance of the service class, created on first use; a bind to it with no action
	 * or with one of the given actions reaches it.
	 */
	<S extends Service> S get(Class<S> serviceClass, String... bindActions)
	{
		Service service = instances.get(serviceClass.getName());
		if (service == null)
		{
			Application app = RuntimeEnvironment.getApplication();
			// create() calls onCreate once, when the instance is first made.
			service = Robolectric.buildService(serviceClass).create().get();
			instances.put(serviceClass.getName(), service);
			ComponentName component = new ComponentName(app, serviceClass);
			// Robolectric matches bind intents by equality, and an intent with an action counts as
			// a different intent, so every action gets its own registration below.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), component, service.onBind(null));
			for (String action : bindActions)
			{
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
						new Intent(action, null, app, serviceClass), component, service.onBind(null));
			}
		}
		return serviceClass.cast(service);
	}

	/** Runs the playback and cache services that the audio screens bind to. */
	StartedServices forAudioScreens()
	{
		get(AudioService.class, "com.brarolin.myapp.audio.action.START", "com.brarolin.myapp.audio.action.PLAY");
		get(AudioCacheService.class);
		return this;
	}

	/** Delivers every started service intent, and those that their answers start, until none is left. */
	void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets the main-thread tasks that start services run, so their intents have
		// been queued before draining begins.
		idle();
		Intent intent;
		// Delivering an intent can start further services, and the next call picks those up, so
		// the loop ends only when nothing is pending.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			deliver(intent);
			idle();
		}
	}

	void deliver(Intent intent) throws Exception
	{
		Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		String action = intent.getAction();
		if (!(service instanceof IntentService) && (action == null || action.endsWith(".action.START")))
		{
			// Robolectric lists binds among the started services; the screens bind with these.
			return;
		}
		if (!(service instanceof IntentService) || (action != null && action.endsWith(".action.CANCEL")))
		{
			service.onStartCommand(intent, 0, 0);
			return;
		}
		// onHandleIntent is protected, so it is called by reflection; the call runs synchronously
		// on the test thread instead of the service's worker thread.
		Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** Destroys the services, whose receivers would otherwise stay in the process-wide LocalBroadcastManager. */
	void destroy()
	{
		for (Service service : instances.values())
		{
			service.onDestroy();
		}
		instances.clear();
	}

	static void idle()
	{
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	/** Waits up to five seconds for work on other threads, such as an AsyncTask, to make the condition true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// At most 100 rounds of 50 ms, about five seconds, with main-looper idling between checks
		// so that results posted by background threads arrive.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		// If the condition is still false when time runs out, the test fails.
		assertTrue(condition.getAsBoolean());
	}
}
