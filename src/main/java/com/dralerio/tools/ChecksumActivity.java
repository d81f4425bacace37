/*
 * Computes MD5 and SHA-1 checksums of a file picked through FileDialog and lets the user copy or
 * verify them. onCreate launches the picker. onActivityResult passes its answer to
 * handleFileRequest, which shows a progress dialog, locks rotation and starts one AsyncTask per
 * digest. Each task's onPostExecute calls checksumCompleted. Once both flags are set, that method
 * closes the progress dialog and restores the orientation. Cancelling the picker closes this
 * activity, while Back here reopens the picker at the last folder.
 */
package com.dralerio.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dralerio.common.FileDialog;
import com.dralerio.common.MD5Checksum;
import com.dralerio.common.SHA1Checksum;

import java.io.File;

public class ChecksumActivity extends Activity 
{
	// For asynchronous operations
    private enum eType {MD5, SHA1}
	/**
	 * Hashes the first file off the main thread. If MD5Checksum throws, the result is "Failure",
	 * and that text is what the box shows.
	 */
	private class md5Task extends AsyncTask<File, Void, String>
	{
		/**
		 * Runs on the UI thread, so checksumCompleted can touch views safely from here.
		 */
		protected void onPostExecute(String result)
		{
			checksumCompleted(eType.MD5, result);
		}//End onPostExecute

		@Override
		protected String doInBackground(File... files)
		{
			String ret = "Failure";
			try
			{
				ret = MD5Checksum.getMD5Checksum(files[0].getAbsolutePath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
	}//End md5Task
	
	/**
	 * Same flow as md5Task, but uses SHA1Checksum.doChecksum.
	 */
	private class sha1Task extends AsyncTask<File, Void, String>
	{
		protected void onPostExecute(String result)
		{
			checksumCompleted(eType.SHA1, result);
		}//End onPostExecute

		@Override
		protected String doInBackground(File... files)
		{
			String ret = "Failure";
			try
			{
				ret = SHA1Checksum.doChecksum(files[0].getAbsolutePath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
	}//End sha1Task
	
	// Onscreen controls
	private ProgressDialog progress;
	/**
	 * Orientation requested before handleFileRequest locks it; checksumCompleted restores it.
	 */
	private int rotation;
	
	// Request code identifiers for onActivityResult
	private final int FILE_REQUEST = 0x00;	
	
	// Track the progress of the two concurrent calculations
	private boolean[] bComplete = new boolean[2];
	/**
	 * Folder the picker opens at. It starts as "/", becomes the external storage folder when that
	 * is a directory, and then becomes the parent of each chosen file.
	 */
	private String mPath = "/";
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);		
		
		// Don't allow screen rotation for any reason!
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
	    
        // Text boxes are display only so they can be copied easily
		EditText md5Txt = (EditText) findViewById(R.id.md5_text);
        EditText sha1Txt = (EditText) findViewById(R.id.sha1_text);
    	md5Txt.setKeyListener(null);
    	sha1Txt.setKeyListener(null);

	    // Ask the user for a file to check
    	if (savedInstanceState == null)
    	{
			// Runs only on a fresh start; when the activity is recreated, savedInstanceState is
			// non-null and the picker is not launched again.
			Intent intent=new Intent(getBaseContext(), FileDialog.class);
			if(Environment.getExternalStorageDirectory().isDirectory())
				mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			intent.putExtra(FileDialog.ROOT_PATH, mPath);

			// The answer arrives in onActivityResult under FILE_REQUEST.
			startActivityForResult(intent, FILE_REQUEST);
    	}
    	    	    	
    	// Allow ads to be displayed
    	MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
    
    /**
     * Casts the view to EditText, so it only works for EditText views; it copies the box's text to
     * the clipboard.
     */
    public void onClick(View v) 
    {
    	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	
    	EditText control = (EditText) v;
    	clipboard.setText(control.getText().toString());
    	
    	Toast.makeText(getApplicationContext(), "Copied contents to clipboard", 
    					Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean bRet = true;
        
      	switch (item.getItemId())
      	{      	
	      	case R.id.verify:
	      		{
		        	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        	EditText control = (EditText) findViewById(R.id.md5_text);
		        	String md5 = control.getText().toString();
		        	control = (EditText) findViewById(R.id.sha1_text);
		        	String sha1 = control.getText().toString();
		        	String strClip = null;
		        	
		        	// An empty clipboard gives null, which leads to the failure message with
		        	// "EMPTY".
		        	if (clipboard.getText() != null)
		        		strClip = clipboard.getText().toString();
		        	
		        	
		        	String msg;
		        	
		        	if (strClip == null)
		        		msg = "Verification Failed\n\nClipboard:\nEMPTY\n\nMD5:\n" + md5 + "\n\nSHA1:\n" + sha1;
		        	else
		        	{
		        		// Only the clipboard is lowercased, so the shown digests must be lowercase
		        		// to match. Because contains is used, a digest anywhere in the clipboard
		        		// text counts as verified. An empty digest box verifies nothing.
		        		strClip = strClip.toLowerCase();
		        		// Example: clipboard text "MD5: ABC123" becomes "md5: abc123", which
		        		// contains a box value of "abc123", so MD5 counts as verified.
		        		boolean bMD5 = md5.length() > 0 && strClip.contains(md5);
		        		boolean bSHA1 = sha1.length() > 0 && strClip.contains(sha1);
		        		
		        		if (bMD5 == true && bSHA1 == true)
		        			msg = "MD5 & SHA1 verified successfully!";
		        		else if (bMD5 == true)
		        			msg = "MD5 verified successfully!";
		        		else if (bSHA1 == true)
		        			msg = "SHA1 verified successfully!";
		        		else
		        			msg = "Verification Failed\n\nClipboard:\n" + strClip + "\n\nMD5:\n" + md5 + 
		        				"\n\nSHA1:\n" + sha1;
		        	}
		        	
					new AlertDialog.Builder(this)
						.setIcon(R.drawable.checksum)
						.setTitle(getText(R.string.app_name))
						.setMessage(msg)
						.show();
					bRet = true;
	      		}
	      		break;

      		default:
      			// Any other menu item falls through to the default handling.
      			bRet = super.onOptionsItemSelected(item);
      	}
	    
      	return bRet;      	 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    		case FILE_REQUEST:
    			handleFileRequest(resultCode, data);
    			break;
    		default:
    			Log.e("onActivityResult", "Invalid request code: " + requestCode);
    			break;
    	}
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        
        // Back reopens the picker at mPath instead of leaving. The activity ends only when the
        // picker comes back without RESULT_OK and handleFileRequest finishes it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		    // launch the filepicker dialog again
			Intent intent=new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra(FileDialog.ROOT_PATH, mPath);
			
			startActivityForResult(intent, FILE_REQUEST); 
		}
		else
			ret = super.onKeyDown(keyCode, event);
        
        return ret;
    }
    
    private void handleFileRequest(int resultCode, Intent data)
    {
    	// A cancel from the picker, including Back at the filesystem root, closes this activity
    	// too.
    	if (resultCode != Activity.RESULT_OK)
    	{
    		finish();
    		return;
    	}
    	
		// Lock rotation while the checksums are calculated
		rotation = getRequestedOrientation();
		// The orientation saved just above is restored once both digests are done.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		progress = ProgressDialog.show(this, "", "Loading. Please wait...", true);
		progress.getWindow().setGravity(Gravity.CENTER);
		// The user may dismiss the dialog, but the tasks keep running, and checksumCompleted still
		// calls cancel on it.
		progress.setCancelable(true);
		
		// Start asynchronous operations
		File fd = new File(data.getStringExtra(FileDialog.RESULT_PATH));

		// The next Back reopens the picker in the same folder as the chosen file.
		mPath = fd.getParent();    			
		// Inflates the layout again, which clears earlier results; views looked up after this line
		// are the new ones.
		setContentView(R.layout.main);
		
    	TextView editText = (TextView) findViewById(R.id.selected_file_txt);
    	if (editText != null)
    		editText.setText(fd.getName(), TextView.BufferType.EDITABLE);
    	
		// Index 0 tracks MD5 and index 1 tracks SHA1. Both are reset before the tasks start, so
		// results from an earlier file cannot close the dialog early.
		bComplete[0] = bComplete[1] = false;
    	new md5Task().execute(fd);
    	new sha1Task().execute(fd);	    		
    }
    
    /**
     * Called once by each task's onPostExecute; it fills the matching box and marks that digest
     * done.
     */
    private synchronized void checksumCompleted(eType type, String result)
    {
    	switch (type)
    	{
	    	case MD5: 
	    		{
			    	EditText editText = (EditText) findViewById(R.id.md5_text);
			    	editText.setText(result, TextView.BufferType.EDITABLE);
			    	bComplete[0] = true;
	    		}
	    		break;
	    	case SHA1: 
	    		{
	    			EditText editText = (EditText) findViewById(R.id.sha1_text);
			    	editText.setText(result, TextView.BufferType.EDITABLE);
			    	bComplete[1] = true;
	    		}
	    		break;
    	}
    	
    	// Trace: if MD5 finishes first, the flags are [true,false], which are unequal, so the
    	// dialog stays. When SHA1 finishes, they are [true,true], which are equal, so the dialog
    	// closes and rotation is restored.
    	if (bComplete[0] == bComplete[1])
    	{
	    	progress.cancel();
	    	setRequestedOrientation(rotation);
    	}
    }
}
