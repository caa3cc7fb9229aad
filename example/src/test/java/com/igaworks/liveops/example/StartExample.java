/*
 * Runs the example MainActivity under Robolectric, waits for its popup dialog to show and for a
 * push registration request to reach the server, then prints every recorded request and the
 * dialog's visible view tree.
 */
package com.igaworks.liveops.example;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import backend.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the example app under Robolectric against the stand-in server, and
 * prints the library's log lines, what the server was sent and what the popup dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		// Robolectric then echoes every Log call to standard output.
		ShadowLog.stream = System.out;
		StandInServer server = Backend.SERVER;
		System.out.println("Stand-in backend on " + server.url());

		// setup drives the activity through create, start and resume.
		Robolectric.buildActivity(MainActivity.class).setup();
		Backend.await("the popup dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Backend.await("the push registration sent", () -> server.requests.stream().anyMatch(r -> r.path().equals("/v1/users/updateRegistration")));

		System.out.println("== Requests the stand-in server received:");
		for (StandInServer.Request request : server.requests) {
			System.out.println(request.path() + " " + request.body());
		}
		System.out.println("== The popup dialog shows:");
		Dialog dialog = ShadowDialog.getLatestDialog();
		print(dialog.getWindow().getDecorView(), "");
	}

	/**
	 * Prints the tree depth first, two spaces deeper per level; a view that is not VISIBLE is
	 * skipped with all its children. A TextView adds its text in quotes and a WebView the last URL
	 * loaded into it, giving lines such as FrameLayout followed by an indented TextView "Hi".
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		} else if (view instanceof WebView) {
			line += " " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
