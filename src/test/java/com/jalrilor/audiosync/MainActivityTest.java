/*
 * Robolectric tests that drive MainActivity through its waiting and playing screens, its
 * notification, menu, back key and Wi-Fi broadcast, and its Core object directly. Most tests first
 * connect a PcStandIn to port 14128 on 127.0.0.1. They then send it packets, or read what the
 * activity sent back from its received queue, formatted as "id 0x.. state N". Work done on other
 * threads reaches the screen only after the main looper runs, so checks on that state go through
 * waitFor. Each test gets a fresh activity from start, and end tears it down.
 */
package com.jalrilor.audiosync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pc.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PcStandIn pc;

	@Before
	public void start() {
		// setup() takes the activity through create, start, resume and visible, so the layout and
		// notification exist before a test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void end() {
		// Runs after every test, including the audio test, which calls start() again after its own
		// destroy so that this teardown still has a live controller.
		controller.pause().stop().destroy();
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep, about 5 seconds, idling the main looper each round
	 * so UI updates posted from background threads get applied. If the condition is still false,
	 * the final assert fails the test.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The PcStandIn constructor opens the TCP control connection to port 14128, and the Listen
	 * button appearing shows that the activity accepted it.
	 */
	private void connect() throws Exception {
		pc = new PcStandIn("127.0.0.1");
		waitFor(() -> shown(R.id.btnListen));
	}

	/**
	 * poll returns null after 5 seconds without a packet, which makes the comparison fail instead
	 * of hanging.
	 */
	private void receives(String packet) throws InterruptedException {
		assertEquals(packet, pc.received.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Matches whole log messages exactly, so the expected text must equal the logged text
	 * character for character.
	 */
	private boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(text));
	}

	@Test
	public void startShowsWaitingScreenAndNotificationThatBringsItBack() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
		assertTrue(shown(R.id.txtConnect) && !shown(R.id.btnListen) && !shown(R.id.btnStop));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// 100 is the id the activity posts its notification under; the exit test checks that the
		// same id is cancelled.
		Notification notification = shadowOf(manager).getNotification(100);
		// The ongoing flag keeps the user from dismissing the notification.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The pending intent must target MainActivity, so tapping the notification reopens the
		// app.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void pcConnectsShowsListenAndAddressThenSendButtonClosesIt() throws Exception {
		connect();
		// The first toast must be an address of four dot-separated numbers.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		activity.findViewById(R.id.btnSend).performClick();
		// Send closes the control connection, which ends the PcStandIn read loop with an
		// IOException that it reports as "closed".
		receives("closed");
		waitFor(() -> shown(R.id.txtConnect));
	}

	@Test
	public void listenAndStopTellThePc() throws Exception {
		connect();
		activity.findViewById(R.id.btnListen).performClick();
		// The listen click sends id 0x112 with a payload int of 3; stop sends the same id with 2.
		receives("id 0x112 state 3");
		assertTrue(shown(R.id.btnStop));
		activity.findViewById(R.id.btnStop).performClick();
		receives("id 0x112 state 2");
		assertTrue(shown(R.id.btnListen));
	}

	@Test
	public void formatPlaysPcmOverTcpAndUdp() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack, in order, so both transfers can be
		// compared with the file afterwards.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		byte[] pcm = new byte[20000];
		// A fixed seed gives the same 20000 bytes on each run.
		new Random(1).nextBytes(pcm);
		File file = File.createTempFile("pcm", null);
		Files.write(file.toPath(), pcm);
		connect();
		pc.send(Core.ID_AUDIOFORMAT, 44100);
		waitFor(() -> shown(R.id.btnStop));
		// Leaves half a second between the format switch and opening the TCP audio connection to
		// port 14127.
		Thread.sleep(500);
		pc.play(file.getPath());
		waitFor(() -> played.size() == pcm.length);
		// Kept so the assertSame below can show that a second format packet with another rate
		// reuses the same audiosync object instead of replacing it.
		Object audiosync = ReflectionHelpers.getField(activity, "audiosync");
		pc.send(Core.ID_AUDIOFORMAT, 22050);
		// Sends the same file as datagrams of at most 4096 bytes: 20000 bytes go as four full
		// datagrams and one of 3616.
		pc.udp(file.getPath());
		waitFor(() -> played.size() == 2 * pcm.length);
		assertSame(audiosync, ReflectionHelpers.getField(activity, "audiosync"));
		// The first 20000 played bytes must equal the TCP copy and the next 20000 the UDP copy, so
		// PCM plays unchanged at both 44100 and 22050.
		assertArrayEquals(pcm, Arrays.copyOf(played.toByteArray(), pcm.length));
		assertArrayEquals(pcm, Arrays.copyOfRange(played.toByteArray(), pcm.length, 2 * pcm.length));
		// Destroys the activity here and waits until port 14127 can be bound for both TCP and UDP,
		// which shows destroy released its audio sockets. start() then builds a new activity for
		// end to tear down.
		controller.pause().stop().destroy();
		waitFor(() -> {
			try (ServerSocket tcp = new ServerSocket(14127); DatagramSocket udp = new DatagramSocket(14127)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		start();
	}

	@Test
	public void refusedRateAndShortPacketsAreLoggedAndIgnored() throws Exception {
		connect();
		// A rate of 1000 is refused with a log line and no screen change.
		pc.send(Core.ID_AUDIOFORMAT, 1000);
		waitFor(() -> logged("unsupported sample rate 1000"));
		// A format packet with no rate is only the 8-byte header, below the 12 bytes needed for
		// the header plus the rate.
		pc.send(Core.ID_AUDIOFORMAT);
		waitFor(() -> logged("data.length < 12"));
		Core core = ReflectionHelpers.getField(activity, "core");
		// Calls the receive callback directly with 5 bytes, shorter than the 8-byte header;
		// PcStandIn.send always writes at least 8.
		core.callback(Core.MSG_RECV, new byte[5]);
		waitFor(() -> logged("data.length < 8"));
		// The ignored packets leave the connected screen as it was.
		assertTrue(shown(R.id.btnListen));
	}

	@Test
	public void stateSyncShowsItsScreenAndSyncFilePrintsSync() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		connect();
		// A state sync with value 3 switches to the screen that shows Stop.
		pc.send(Core.ID_STATESYNC, 3);
		waitFor(() -> shown(R.id.btnStop));
		// The sync-file handling prints to System.out, so the output is captured in an
		// auto-flushing buffer. The finally block restores the real stream for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			pc.send(Core.ID_SYNCFILE);
			waitFor(() -> printed.toString().contains("sync"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void disconnectShowsWaitingText() throws Exception {
		connect();
		pc.send(Core.ID_DISCONNECT);
		waitFor(() -> shown(R.id.txtConnect));
	}

	@Test
	public void exitTellsThePcCancelsNotificationAndEnds() throws Exception {
		connect();
		SecurityManager manager = System.getSecurityManager();
		// The exit menu item reaches System.exit, and this manager turns that call into a
		// SecurityException so the JVM keeps running. Its empty checkPermission allows every other
		// check, including restoring the old manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertThrows(SecurityException.class, () -> shadowOf(activity).clickMenuItem(R.id.action_exit));
		} finally {
			System.setSecurityManager(manager);
		}
		// Before exiting, the activity sent state 2 to the peer, cancelled notification 100 and
		// began finishing.
		receives("id 0x112 state 2");
		assertNull(shadowOf(activity.mNotificationManager).getNotification(100));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyShowsHomeAndKeepsRunning() {
		// Back is consumed (true) and starts the home screen instead of finishing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void wifiConnectedShowsAddressAgain() throws Exception {
		// The first toast, with the address, comes from startup; a connected Wi-Fi network-state
		// broadcast must bring a second one.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(intent);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void coreSendsStringsGivesCpuIdAndRestarts() throws Exception {
		Core core = ReflectionHelpers.getField(activity, "core");
		// With no connected peer, both Send overloads return -1.
		assertEquals(-1, core.Send("x"));
		assertEquals(-1, core.Send(Core.ID_STATESYNC, new char[4], 4));
		// Stopping and restarting the service returns 0 each time and listens on port 14128 again
		// for a new peer.
		assertEquals(0, core.StopService());
		assertEquals(0, core.StartService());
		// A raw socket is enough to count as a connected peer.
		Socket peer = new Socket("127.0.0.1", 14128);
		waitFor(() -> shown(R.id.btnListen));
		// Send(String) returns the byte count, and the peer reads exactly those 5 bytes, with no
		// packet header added.
		assertEquals(5, core.Send("hello"));
		assertArrayEquals("hello".getBytes(), peer.getInputStream().readNBytes(5));
		String cpu = core.GetCpuID();
		// The CPU id must be a non-empty substring of /proc/cpuinfo, so this check needs a host
		// that has that file.
		assertTrue(!cpu.isEmpty() && new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath())).contains(cpu));
	}
}
