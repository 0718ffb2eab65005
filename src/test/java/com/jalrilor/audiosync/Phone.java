/*
 * Runs MainActivity under Robolectric as an interactive program. main passes the output path
 * through the "speaker" system property, runs the single test through JUnitCore, and exits 0 on
 * success and 1 on failure. The test appends every AudioTrack write to that file and reads
 * commands from standard input on a daemon thread into a queue. It turns each command into a
 * button click, the back key or the exit menu item. After each step it idles the main looper and
 * prints the visible text when it changes, each new toast and every activity the app started.
 */
package com.jalrilor.audiosync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The start: MainActivity on Robolectric, the host. Typed lines are touches; the played bytes go to the file named. */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	public static void main(String[] args) {
		System.setProperty("speaker", args[0]);
		System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
	}

	/**
	 * Walks the view tree depth first, skipping invisible views along with their children, and
	 * joins visible text with spaces. Buttons are TextViews too, so they are checked inside that
	 * branch and bracketed, giving output like "text [button] ".
	 */
	static String screen(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return v instanceof Button ? "[" + ((TextView) v).getText() + "] " : ((TextView) v).getText() + " ";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += screen(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void run() throws Exception {
		FileOutputStream speaker = new FileOutputStream(System.getProperty("speaker"));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			try {
				speaker.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		BlockingQueue<String> touches = new LinkedBlockingQueue<String>();
		// A daemon thread, so it does not keep the JVM alive. When input ends it queues "end of
		// input", which stops the loop, as typing that line also does.
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine())
				touches.add(in.nextLine().trim());
			touches.add("end of input");
		});
		reader.setDaemon(true);
		reader.start();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String shown = "";
		Toast toast = null;
		// A poll that times out after 50 ms becomes "", so the loop keeps idling the looper and
		// reporting changes while no one types.
		for (String touch = ""; !touch.equals("end of input"); touch = Objects.toString(touches.poll(50, TimeUnit.MILLISECONDS), "")) {
			// The index picks the id at the same position, so "stop" gives 1 and R.id.btnStop.
			int i = Arrays.asList("listen", "stop", "send").indexOf(touch);
			View button = i < 0 ? null : activity.findViewById(new int[] { R.id.btnListen, R.id.btnStop, R.id.btnSend }[i]);
			if (touch.equals("back"))
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else if (touch.equals("exit"))
				shadowOf(activity).clickMenuItem(R.id.action_exit);
			else if (button != null && button.isShown())
				button.performClick();
			else if (!touch.isEmpty())
				System.out.println("nothing to touch: " + touch + " (listen, stop, send, back, exit)");
			shadowOf(Looper.getMainLooper()).idle();
			if (!screen(activity.getWindow().getDecorView()).equals(shown))
				System.out.println("screen: " + (shown = screen(activity.getWindow().getDecorView())));
			// Toasts are compared by identity, and the assignment inside the condition remembers
			// the latest one, so each toast is printed once.
			if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			// Drains every intent started since the last step.
			for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;)
				System.out.println("started: " + started);
		}
	}
}
