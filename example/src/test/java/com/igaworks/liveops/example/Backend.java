package com.igaworks.liveops.example;

import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server for the whole test JVM, and the backend setting pointed at it. It starts
 * before any library class loads, since the library reads the setting once.
 */
public final class Backend {

	/** The popup file the server serves; tests write their campaigns into it. */
	public static final File POPUPS;
	public static final StandInServer SERVER;

	static {
		try {
			POPUPS = File.createTempFile("popups", ".json");
			POPUPS.deleteOnExit();
			// Read relative to the working directory. Tests write to the temporary copy, so the
			// checked-in file never changes.
			Files.copy(Paths.get("popups.json"), POPUPS.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// Port 0 lets the system pick a free port; url() reports it.
			SERVER = StandInServer.start(0, POPUPS);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("liveops.backend.url", SERVER.url());
		System.setProperty("liveops.tracking.url", SERVER.url());
	}

	private static String pngUrl;

	private Backend() {
	}

	/** Until closed, the handler answers this path instead of the stand-in, which has no error answers. */
	public static AutoCloseable answer(String path, HttpHandler handler) throws Exception {
		// Reads the server's private field by reflection, so renaming that field breaks this at
		// runtime.
		Field field = StandInServer.class.getDeclaredField("server");
		field.setAccessible(true);
		HttpServer http = (HttpServer) field.get(SERVER);
		// createContext throws if the path already has a context, so answers for one path must not
		// be open at the same time.
		http.createContext(path, handler);
		return () -> http.removeContext(path);
	}

	/** The address of a 1x1 PNG served on 127.0.0.1 (the stand-in serves no images); other names there get 404. */
	public static synchronized String pngUrl() {
		// Created once per JVM and never stopped. The method is synchronized so that concurrent
		// callers share one server.
		if (pngUrl == null) try {
			byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/image.png", ex -> {
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
				ex.close();
			});
			http.start();
			pngUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/image.png";
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return pngUrl;
	}

	/** Serves these popup spaces (a JSON array) from now on. */
	public static void popups(String json) throws IOException {
		Files.write(POPUPS.toPath(), json.getBytes("UTF-8"));
	}

	/** Runs the main looper, and lets its clock follow real time, until the condition holds. */
	public static void await(String what, BooleanSupplier condition) {
		// A real-time limit of 30 seconds makes a lost callback fail the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Advances the looper clock by the same 50 ms as the sleep, so delayed posts such as
			// the 400 ms retries come due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle runs tasks queued by the step that met the condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for this long of real time. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		await(millis + " ms", () -> System.currentTimeMillis() >= end);
	}
}
