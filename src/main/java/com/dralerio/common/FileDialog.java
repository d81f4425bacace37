/*
 * A list activity that browses folders and returns the path of a readable file chosen by the user.
 * The start folder comes from saved state or the ROOT_PATH intent extra. populateList rebuilds the
 * shared row list mList and sets curPath. The tap handler and the Back key both read curPath to
 * decide which folder to list next, then call notifyDataSetChanged so the adapter shows the new
 * rows. A chosen file goes back to the caller as RESULT_PATH with RESULT_OK.
 */
package com.dralerio.common;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dralerio.tools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FileDialog extends ListActivity
{
	/**
	 * The folder now on screen; tapped names are resolved against it, and Back moves to its
	 * parent.
	 */
	private File              curPath;
	public static final String ROOT_PATH      = "root_path";
	public static final String RESULT_PATH    = "result_path";

	private final String            ITEM_KEY         = "key";
	private final String            ITEM_IMAGE       = "image";
	/**
	 * Start folder: "/" unless saved state or the intent extra gives another path.
	 */
	private String                  ROOT             = "/";
	/**
	 * Each row is a map from ITEM_KEY to the entry name and from ITEM_IMAGE to a drawable id; the
	 * adapter reads this same list.
	 */
	private final ArrayList<HashMap<String, Object>> mList            = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter           fileList;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout);

		// Saved state wins over the intent, so after a recreate the picker reopens at the folder
		// saved from curPath rather than the caller's start folder.
		if (savedInstanceState != null)
		{
			String root = savedInstanceState.getString(ROOT_PATH);
			if (root != null)
				ROOT = root;
		}
		else
		{
			String root = getIntent().getStringExtra(ROOT_PATH);
			if (root != null)
				ROOT = root;
		}

	    // Preset to canceled, so leaving by any route other than choosing a file reports a cancel.
	    setResult(RESULT_CANCELED, getIntent());
		// curPath starts at ROOT, so Back and saved state work even when ROOT can't be listed.
		curPath = new File(ROOT);
		// Runs before the adapter exists; the adapter reads mList when it is attached, so no
		// notify is needed here.
		populateList(ROOT);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		      
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,	long id)
			{
				HashMap<String, Object> obj = (HashMap<String, Object>) l.getItemAtPosition(position);
				String fName = (String) obj.get(ITEM_KEY);

				File sel;

				if (fName == "..")
				{
					sel = curPath.getParentFile();
				}
				else
					sel = new File(curPath.getAbsolutePath() + "/" + fName);

				// For curPath /sdcard and a tapped row "a.txt", sel is /sdcard/a.txt. A folder is
				// listed in place, an unreadable file shows the alert, and any other file ends the
				// picker.
				if (sel.isDirectory())
				{
					populateList(sel.getAbsolutePath());
					fileList.notifyDataSetChanged();
				}
				else if (!sel.canRead())
				{
					error(sel.getName());
				}
				else
				{
					getIntent().putExtra(RESULT_PATH, sel.getPath());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});

		fileList = new SimpleAdapter(this, mList, R.layout.listview_item,
						new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage });

		setListAdapter(fileList);

		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);	
	}

	/**
	 * Shows an "Access Denied" alert whose OK button only dismisses it.
	 */
	private void error(String msg)
	{
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("Access Denied")
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
	}
	
	public void onSaveInstanceState(Bundle state)
	{
		// Saves the folder on screen: curPath, which populateList sets for each folder it lists.
		state.putString(ROOT_PATH, curPath.getPath());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		
		// Back climbs one folder. At the filesystem root there is no parent, so it cancels with an
		// empty RESULT_PATH. Handled keys return true, so the default key handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			File path = curPath.getParentFile();
			if (path == null)
			{
				getIntent().putExtra(RESULT_PATH, "");
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			else
			{
				populateList(path.getAbsolutePath());
				fileList.notifyDataSetChanged();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			finish();
		}
		else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	/**
	 * A missing path falls back to "/". An unreadable folder shows the alert and leaves mList and
	 * curPath as they were. Otherwise mList is rebuilt with ".." first when a parent exists, then
	 * the sorted entries. Callers must notify the adapter afterwards.
	 */
	public void populateList(String path)
	{
		
		File f = new File(path);
		if (f.exists() == false)
			f = new File("/");
		
		if (f.canRead() == false)
			error(f.getName());
		else
		{
			mList.clear();
			curPath = f;

			if (f.getParentFile() != null)
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(ITEM_IMAGE, R.drawable.back);
				item.put(ITEM_KEY, "..");
				mList.add(item);
			}

			File[] files = f.listFiles();
			// listFiles gives null when the folder can't be listed; this is treated as an empty
			// folder, so only ".." is shown.
			if (files == null)
				files = new File[0];
			Arrays.sort(files, new FileComparitor());
			for (File curFile: files)
			{
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(ITEM_KEY, curFile.getName());

				if (curFile.isDirectory())
					item.put(ITEM_IMAGE, R.drawable.folder);
				else
					item.put(ITEM_IMAGE, R.drawable.file);

				mList.add(item);
			}
		}
	}
}
