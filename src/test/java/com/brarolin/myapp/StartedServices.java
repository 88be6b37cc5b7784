package com.brarolin.myapp;

import android.app.Application;
import android.app.IntentService;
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
 * Runs the intent services that the app starts, one instance per class as Android keeps them, on
 * the test's thread; a cancel goes to onStartCommand, which acts on it while the service works.
 */
class StartedServices
{
	private final Map<String, IntentService> instances = new HashMap<>();

	/** Delivers every started service intent, and those that their answers start, until none is left. */
	void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			deliver(intent);
			idle();
		}
	}

	void deliver(Intent intent) throws Exception
	{
		String className = intent.getComponent().getClassName();
		IntentService service = instances.get(className);
		if (service == null)
		{
			service = (IntentService) Robolectric.buildService(Class.forName(className).asSubclass(IntentService.class)).create().get();
			instances.put(className, service);
		}
		if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL"))
		{
			service.onStartCommand(intent, 0, 0);
			return;
		}
		Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	static void idle()
	{
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
	}

	/** Waits up to five seconds for work on other threads, such as an AsyncTask, to make the condition true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
