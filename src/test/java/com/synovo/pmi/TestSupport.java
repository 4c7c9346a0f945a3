package com.synovo.pmi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import server.PmiServer;

/**
 * Shared by the tests: one backend replacement for the test JVM (the app is pointed at it with
 * pmi.server), waiting for the app's network threads, and keeping PmiApp.exit() from ending the JVM.
 */
public final class TestSupport {
	public static PmiServer server;
	public static File files;

	private TestSupport() {
	}

	public static synchronized PmiServer server() throws Exception {
		if (server == null) {
			files = Files.createTempDirectory("pmi-files").toFile();
			server = PmiServer.start(0, files.getPath());
		}
		System.setProperty("pmi.server", server.baseUrl());
		return server;
	}

	/** POSTs a form ("a=1&b=2") straight to the server's call, as login and register take it; returns the answer. */
	public static String post(String call, String form) throws Exception {
		URLConnection c = new URL(server().baseUrl() + "PMI/" + call).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * PmiApp.exit() ends with System.exit(0): turn that call into an ExitCalled in the test, and
	 * leave every other exit (the test runner's own) as it is.
	 */
	@SuppressWarnings("removal")
	public static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if (e.getClassName().equals(PmiApp.class.getName()) && e.getMethodName().equals("exit")) {
						throw new ExitCalled();
					}
				}
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
	}

	public static class ExitCalled extends SecurityException {
	}
}
