package com.dralerio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dralerio.common.FileDialog;
import com.dralerio.common.FileDialogTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChecksumActivityTest
{
	// Digests of "data12560": both begin with a zero byte.
	private static final String MD5 = "001da5db60f13dbf6453c9822ba7b2b5";
	private static final String SHA1 = "002f81f45429e2b5a1784e5a7b53beca25f50daf";

	/**
	 * AsyncTasks wait here until runNext, so the state between the two digests can be checked.
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private File folder;
	private File file;
	private ChecksumActivity activity;

	@Before
	public void setUp() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		folder = new File(Environment.getExternalStorageDirectory(), "data");
		folder.mkdirs();
		file = new File(folder, "sample.bin");
		Files.write(file.toPath(), "data12560".getBytes());

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher intent must resolve to ChecksumActivity. This guards the manifest entry.
		assertEquals(ChecksumActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(ChecksumActivity.class, launch).setup().get();
	}

	/** Opens the picker that ChecksumActivity asked for last, taps each named row in turn. */
	private FileDialog picker(String... rows)
	{
		// Peek leaves the request queued, so returnResult can still take it afterwards.
		IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request.intent).setup().get();
		for (String row : rows)
			FileDialogTest.tap(dialog, row);
		return dialog;
	}

	/** Hands the picker's result back to ChecksumActivity. */
	private void returnResult(FileDialog dialog)
	{
		// This consumes the request, so a later peek sees the next picker.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}

	/** Runs the next digest task and delivers its result on the main thread. */
	private void runTask()
	{
		tasks.runNext();
		// onPostExecute is posted to the main looper and only runs once the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the picker's result back and runs both digest tasks. */
	private void checksum(FileDialog dialog)
	{
		returnResult(dialog);
		runTask();
		// There is one task per digest, MD5 and SHA1.
		runTask();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherStartAsksFileDialogForAFileInExternalStorage()
	{
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileDialog.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				request.intent.getStringExtra(FileDialog.ROOT_PATH));
	}

	@Test
	public void pickedFileShowsItsNameAndDigests()
	{
		FileDialog dialog = picker("data", "sample.bin");
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(file.getPath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));

		returnResult(dialog);
		runTask();
		// The progress dialog stays up while one digest is still pending.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		runTask();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("sample.bin", text(R.id.selected_file_txt));
		assertEquals(MD5, text(R.id.md5_text));
		assertEquals(SHA1, text(R.id.sha1_text));
	}

	@Test
	public void fileGoneBeforeTheDigestsShowsFailure()
	{
		FileDialog dialog = picker("data", "sample.bin");
		// The path is already chosen but the file is gone before either task reads it.
		file.delete();
		checksum(dialog);

		assertEquals("Failure", text(R.id.md5_text));
		assertEquals("Failure", text(R.id.sha1_text));
	}

	@Test
	public void tappingADigestCopiesIt()
	{
		checksum(picker("data", "sample.bin"));
		// A real tap, down and up: the first one on the box must copy, not only focus it.
		View box = activity.findViewById(R.id.sha1_text);
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(SHA1, clipboard.getText().toString());
		assertEquals("Copied contents to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void verifySaysWhichDigestsTheClipboardHolds()
	{
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Progress cancelled before the digests arrive: the empty boxes verify nothing.
		returnResult(picker("data", "sample.bin"));
		ShadowDialog.getLatestDialog().cancel();
		clipboard.setPrimaryClip(ClipData.newPlainText("", "other"));
		// With no digests yet, both digest sections of the message are empty.
		assertEquals("Verification Failed\n\nClipboard:\nother\n\nMD5:\n\n\nSHA1:\n", verify());
		// An empty clipboard is shown as "EMPTY".
		clipboard.clearPrimaryClip();
		runTask();
		runTask();
		String digests = "\n\nMD5:\n" + MD5 + "\n\nSHA1:\n" + SHA1;

		assertEquals("Verification Failed\n\nClipboard:\nEMPTY" + digests, verify());
		// Upper case still matches, and both digests in one clip verify together.
		clipboard.setPrimaryClip(ClipData.newPlainText("", (MD5 + " " + SHA1).toUpperCase()));
		assertEquals("MD5 & SHA1 verified successfully!", verify());
		clipboard.setPrimaryClip(ClipData.newPlainText("", MD5));
		assertEquals("MD5 verified successfully!", verify());
		clipboard.setPrimaryClip(ClipData.newPlainText("", SHA1));
		assertEquals("SHA1 verified successfully!", verify());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "other"));
		assertEquals("Verification Failed\n\nClipboard:\nother" + digests, verify());
	}

	private String verify()
	{
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.verify, 0));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void backReopensThePickerInTheLastFolderAndAPickerLeftWithoutAFileCloses()
	{
		checksum(picker("data", "sample.bin"));
		// Back reopens the picker at the folder of the last file, not at external storage.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(folder.getAbsolutePath(),
				shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(FileDialog.ROOT_PATH));

		FileDialog dialog = picker();
		// Back walks up folder by folder until the picker closes without a file.
		while (!dialog.isFinishing())
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnResult(dialog);
		// A picker closed without a file ends ChecksumActivity as well.
		assertTrue(activity.isFinishing());
	}
}
