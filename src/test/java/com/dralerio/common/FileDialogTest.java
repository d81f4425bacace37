/*
 * Robolectric tests that start FileDialog with an Intent carrying a root path, read the shown rows
 * from its list view, and drive it by tapping rows or sending the Back key. Before each test,
 * setUp builds a small tree under external storage that the tests share. The tests cover listing
 * order, moving up and down folders, keeping the shown folder across recreation, falling back from
 * a missing root, and an unreadable pick.
 */
package com.dralerio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest
{
	/**
	 * Rows at the browse root: "zdir" is listed before "a.txt" although it sorts after it, so
	 * folders come first, after the ".." parent row.
	 */
	private static final List<String> ROOT_ROWS = Arrays.asList("..", "zdir", "a.txt");
	private File root;

	@Before
	public void setUp() throws Exception
	{
		root = new File(Environment.getExternalStorageDirectory(), "browse");
		// mkdirs creates both levels, so zdir lists exactly "..", "inner".
		new File(root, "zdir/inner").mkdirs();
		new File(root, "a.txt").createNewFile();
	}

	private static ActivityController<FileDialog> open(String path)
	{
		// setup() runs create, start and resume, so the list is filled before any test reads it.
		return Robolectric.buildActivity(FileDialog.class, new Intent().putExtra(FileDialog.ROOT_PATH, path)).setup();
	}

	private static List<Object> rows(FileDialog dialog)
	{
		ListView list = dialog.getListView();
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("key"));
		return names;
	}

	/** Taps the named row, as ChecksumActivityTest does too. */
	public static void tap(FileDialog dialog, String name)
	{
		int position = rows(dialog).indexOf(name);
		dialog.getListView().performItemClick(null, position, position);
	}

	private static void back(FileDialog dialog)
	{
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void listsFoldersFirstAndMovesThroughThem()
	{
		FileDialog dialog = open(root.getPath()).get();
		assertEquals(ROOT_ROWS, rows(dialog));

		tap(dialog, "zdir");
		assertEquals(Arrays.asList("..", "inner"), rows(dialog));
		tap(dialog, "..");
		assertEquals(ROOT_ROWS, rows(dialog));

		// Back from zdir must return to the root listing, the same result as tapping "..".
		tap(dialog, "zdir");
		back(dialog);
		assertEquals(ROOT_ROWS, rows(dialog));
	}

	@Test
	public void recreatedPickerShowsTheFolderItWasShowing()
	{
		ActivityController<FileDialog> controller = open(root.getPath());
		tap(controller.get(), "zdir");
		controller.recreate();
		assertEquals(Arrays.asList("..", "inner"), rows(controller.get()));
	}

	@Test
	public void missingRootOpensTheFilesystemRootWhereBackCancels()
	{
		FileDialog dialog = open(new File(root, "missing").getPath()).get();
		// With the root path missing, no ".." row is expected, which shows the picker is at the
		// top of the filesystem.
		assertFalse(rows(dialog).contains(".."));

		back(dialog);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		assertEquals("", shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void unreadableFileShowsAccessDeniedAndStaysOpen()
	{
		FileDialog dialog = open(root.getPath()).get();
		// The file is deleted after listing, so its row stays but tapping it points at a file that
		// can no longer be read.
		new File(root, "a.txt").delete();
		tap(dialog, "a.txt");

		assertEquals("Access Denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(dialog.isFinishing());
	}
}
