package com.dalvozo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.ChatServer;
import standin.WebServer;

/** The stand-in servers, fresh for a test, and the wait for the app's network callbacks. */
public class World {

	public static WebServer web;
	public static ChatServer chat;

	public static void start() throws Exception {
		web = WebServer.startForSetting();
		chat = ChatServer.reset();
	}

	/** Runs the main looper until the condition holds; loopj and the stand-ins answer on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
