/*
 * Exercises the Java bridges that the game activity gives the engine, on a game opened fresh for
 * each test. Recorder captures what each bridge hands back to the engine, and view.await waits for
 * a given call. Font, Media, Input and Tool are built directly against the game's views, while the
 * animation runs through Global.gAnimated. Asynchronous steps are settled by idling the main
 * looper or by polling with Recorder.until.
 */
package com.evmemex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alsatra.res.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The bridges that glActivity builds on its own views: font, sound, animation, input, tool. */
@RunWith(AppRunner.class)
public class BridgeTest {
	/**
	 * The folder and the files made in it are deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private glActivity game;
	private Recorder view;

	@Before
	public void setUp() {
		game = Recorder.openGame();
		view = new Recorder(game);
	}

	@Test
	public void fontDrawsCharacterAlpha() {
		Font font = new Font();
		font.SetFont("sans-serif", 24, 1, 0, 0);
		ByteBuffer buf = ByteBuffer.allocate(64 * 64);
		int size = font.GetCharAlpha('W', buf);
		// GetCharAlpha packs the width into the low byte and the height above it, then writes
		// width*height alpha bytes. For a glyph 14 wide and 28 tall it returns 28<<8|14 = 7182 and
		// moves buf's position to 392.
		assertEquals(font.GetWidth('W'), size & 0xff);
		assertEquals(font.GetAscent() + font.GetDescent(), size >> 8);
		assertEquals((size & 0xff) * (size >> 8), buf.position());
		// At least one non-zero byte proves the glyph was actually drawn into the buffer.
		boolean inked = false;
		for (int i = 0; i < buf.position(); i++)
			inked |= buf.get(i) != 0;
		assertTrue(inked);
		// A zero-width character gives its height and no width.
		assertEquals(font.GetAscent() + font.GetDescent() << 8, font.GetCharAlpha(0x200B, buf));
	}

	@Test
	public void mediaPlaysPausesStopsAndSetsVolume() throws Exception {
		Media media = new Media(game);
		String path = tmp.newFile("click.mp3").getPath();
		// Registering a 1000 ms duration for the temp file lets the shadow player open it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = media.Open(1, path);
		// As on a device, a call on a released player fails.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		media.Play(player, 0);
		assertTrue(media.IsPlaying(player));
		media.Pause(player);
		assertFalse(media.IsPlaying(player));
		media.Play(player, 0);
		media.Stop(player);
		assertFalse(media.IsPlaying(player));
		assertEquals(0, media.GetPosition(player));
		// Volume is given in thousandths, so 500 becomes 0.5 on the player.
		media.SetVolume(player, 500);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
		// A file that does not exist gives null instead of a player.
		assertNull(media.Open(2, "/sdcard/missing.mp3"));

		// A player reopened on a missing file is released and no longer accepted.
		assertNull(media.Open(1, "/sdcard/missing.mp3"));
		assertFalse(media.IsPlaying(player));
		// One played twice and closed is not paused by pauseAllMusic.
		MediaPlayer twice = media.Open(3, path);
		shadowOf(twice).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Under ASSERT, pauseAllMusic touching this closed player would fail the test, so reaching
		// the end of the method is the check.
		media.Play(twice, 0);
		media.Play(twice, 0);
		media.Close(twice);
		media.pauseAllMusic();
	}

	/**
	 * Frames change every 0.05 s, the location 10,20,30,40 becomes the view's padding, and the
	 * background is red at alpha 0.5, which becomes 127 out of 255.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "<key>AnimationInterval</key><string>0.05</string>\n"
			+ "<key>AnimationLocation-iPhone</key><array><string>10</string><string>20</string><string>30</string><string>40</string></array>\n"
			+ "<key>AnimationImage-iPhone</key><array><string>f0.png</string><string>f1.png</string></array>\n"
			+ "<key>AnimationBGAlpha</key><string>0.5</string>\n"
			+ "<key>AnimationBGColor</key><array><string>1</string><string>0</string><string>0</string></array>\n"
			+ "</dict></plist>\n";

	/**
	 * The frames differ in width, so the width of the shown bitmap tells which frame is up; it is
	 * 0 when nothing is shown.
	 */
	private static int frameWidth(ImageView image) {
		return image.getDrawable() == null ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void animatedCyclesFramesFromPlist() throws Exception {
		File dir = tmp.newFolder("anim");
		Files.write(new File(dir, "a.plist").toPath(), PLIST.getBytes());
		// Frames 2 and 3 pixels wide let the checks below tell f0 from f1.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "f0.png"));
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "f1.png"));
		final ImageView image = (ImageView) game.findViewById(R.id.animated);
		Global.gAnimated.Start("a.plist", dir + "/");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(2, frameWidth(image));
		assertEquals(Color.argb(127, 255, 0, 0), ((ColorDrawable) image.getBackground()).getColor());
		assertEquals(10, image.getPaddingLeft());
		assertEquals(20, image.getPaddingTop());
		// Seeing width 3 and then 2 shows the frames advance and wrap back to the first.
		Recorder.until(() -> frameWidth(image) == 3);
		Recorder.until(() -> frameWidth(image) == 2);
		Global.gAnimated.Stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, image.getVisibility());

		// A plist with a background image: its alpha goes to the background, not the frames.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "bg.png"));
		// b.plist keeps only the 3-pixel frame and adds a 4x4 background image.
		Files.write(new File(dir, "b.plist").toPath(), PLIST.replace("<array><string>f0.png</string><string>f1.png</string></array>",
				"<array><string>f1.png</string></array>\n<key>AnimationBGImage-iPhone</key><string>bg.png</string>").getBytes());
		Global.gAnimated.Start("a.plist", dir + "/");
		shadowOf(Looper.getMainLooper()).idle();
		// Another plist, with one frame, while a tick of the first is still queued.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		// The loop above sleeps, at most 5 s, until a tick of a.plist is pending. b.plist is
		// started while that stale tick is still queued.
		Global.gAnimated.Start("b.plist", dir + "/");
		shadowOf(Looper.getMainLooper()).idle();
		// The stale tick must not bring back a.plist's 2-pixel frame. The 0.5 alpha goes to the
		// background image, so the frame stays at 255.
		assertEquals(3, frameWidth(image));
		assertEquals(255, image.getImageAlpha());
		assertEquals(127, image.getBackground().getAlpha());
		Global.gAnimated.Stop();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inputSendsTypedTextAndBackspace() {
		EditText edit = (EditText) game.findViewById(R.id.edit);
		Input input = new Input(game, edit);
		// Open shows the edit field with "ab" already in it, and that starting text is not
		// reported to the engine.
		input.Open(40, "ab", 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertTrue(view.calls.isEmpty());
		edit.append("c");
		view.await("input c");
		// Deleting the last character reaches the engine as one backspace.
		edit.getText().delete(2, 3);
		view.await("input \b");
	}

	@Test
	public void toolServesWebNotificationDialogAndDevice() throws Exception {
		ViewGroup main = (ViewGroup) game.findViewById(R.id.main);
		Tool tool = new Tool(game, main);
		int children = main.getChildCount();
		// openWeb adds one view to main. The first back removes it and reports 218 for id 9; a
		// second back has nothing to close and returns false.
		tool.openWeb("about:blank", 9);
		assertEquals(children + 1, main.getChildCount());
		assertTrue(tool.webViewBack());
		assertEquals(children, main.getChildCount());
		view.await("9 218 null");
		assertFalse(tool.webViewBack());

		tool.Notification(60, "come back");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm is set about 60 s ahead; 55 000 ms leaves slack for time that passes during
		// the test.
		assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 55000);
		// Sending the alarm's PendingIntent delivers the broadcast that NotiRecevier turns into
		// the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf(game.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(posted.contentIntent);

		tool.showDialog(5, "title", "message", new String[] { "quit", "later", "no" });
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Neutral is the second of the three labels, so the engine gets index 1.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		view.await("5 200 1");
		// The first button ends the process, only after the engine has had its click.
		final CountDownLatch busy = new CountDownLatch(1);
		view.queueEvent(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		tool.showDialog(6, "title", "quit?", new String[] { "quit" });
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Read while the queue is still blocked: it would be true if the process were killed
		// before the engine ran.
		boolean killedFirst = ShadowProcess.wasKilled(Process.myPid());
		busy.countDown();
		assertFalse(killedFirst);
		Recorder.until(() -> ShadowProcess.wasKilled(Process.myPid()));

		tool.writeClipboard("copied");
		assertEquals("copied", tool.readClipboard());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// getNetStatus is expected to answer 1 for this connected network once its type name is
		// WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		assertEquals(1, tool.getNetStatus());
		assertEquals("1.0", tool.getVersion());
	}
}
