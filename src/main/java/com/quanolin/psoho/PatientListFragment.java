/*
 * Shows patient rows from a content provider in a list and passes a tapped row to the hosting
 * activity. onCreate stores the application context, which the later callbacks need.
 * onActivityCreated builds a SimpleCursorAdapter whose row layout and bound views depend on how
 * many comma-separated columns AppUtils.getInListValues returns, then starts loader 0.
 * onCreateLoader asks PatListProvider.CONTENT_URI for _id plus vfield1..vfieldN, and
 * onLoadFinished and onLoaderReset hand each cursor to the adapter. Taps are debounced through
 * lastClickTime, and when the app state is not logged in a database lookup decides whether the
 * activity is asked to confirm the choice.
 */
package com.quanolin.psoho;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Implements the raw LoaderManager.LoaderCallbacks type, so loaded data arrives as Object and has
 * to be cast to Cursor in onLoadFinished.
 */
public class PatientListFragment  extends ListFragment implements LoaderManager.LoaderCallbacks, Runnable
{
	/**
	 * Application context captured in onCreate rather than the activity itself; it stays null
	 * until onCreate has run.
	 */
	private Context context;
	private SimpleCursorAdapter cursorAdapter;
	/**
	 * Uptime in milliseconds of the last accepted tap; starting at 0 lets the first tap through
	 * whenever the device has been up longer than 300 ms.
	 */
	private long lastClickTime = 0;

	static PatientListFragment newInstance()
	{
		PatientListFragment f = new PatientListFragment();
		return f;
	}

	/**
	 * Records the current uptime, which opens the 300 ms window that onListItemClick checks before
	 * accepting another tap.
	 */
	private void SetStartTimeForDelayBeforeNextUserInput(String processName)
	{
		try
		{
			this.lastClickTime = SystemClock.uptimeMillis();
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.SetStartTimeForDelayBeforeNextUserInput: " + e.toString(), this.context);
			e.printStackTrace();
		}
	}

	/**
	 * changeCursor also closes the cursor the adapter held before. If no adapter was built, the
	 * resulting NullPointerException is caught and printed.
	 */
	public void swapCursor(Loader cursorLoader, Cursor cursor)
	{
		try
		{
			this.cursorAdapter.changeCursor(cursor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        try
        {
	        setEmptyText("No records");
	        getListView().setFocusableInTouchMode(true);
		    // Allows at most one checked row in the list at a time.
		    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    // The entry count sets how many columns are shown: three names give projection
		    // vfield1..vfield3 and layout list_item3. An empty string still splits into one entry.
		    String[] visibleColumns = AppUtils.getInListValues(this.context, ((Default)getActivity()).appState, false, "PatListFragment.onActivityCreated").split(",");
			String[] projection = new String[visibleColumns.length];
			int[] boundFields = new int[visibleColumns.length];

			for (int i = 0; i < visibleColumns.length; i++)
			{
				// Adapter column names are positional, not the configured names; onCreateLoader
				// must request the same names, or the adapter cannot find the columns in the
				// cursor.
				projection[i] = "vfield" + String.valueOf(i+1);

				// Entry i binds to view text(i+1); an index of 15 or more matches no branch and
				// keeps the array default 0.
				if (i == 0)
				{
					boundFields[i] = R.id.text1;
				}
				else if (i == 1)
				{
					boundFields[i] = R.id.text2;
				}
				else if (i == 2)
				{
					boundFields[i] = R.id.text3;
				}
				else if (i == 3)
				{
					boundFields[i] = R.id.text4;
				}
				else if (i == 4)
				{
					boundFields[i] = R.id.text5;
				}
				else if (i == 5)
				{
					boundFields[i] = R.id.text6;
				}
				else if (i == 6)
				{
					boundFields[i] = R.id.text7;
				}
				else if (i == 7)
				{
					boundFields[i] = R.id.text8;
				}
				else if (i == 8)
				{
					boundFields[i] = R.id.text9;
				}
				else if (i == 9)
				{
					boundFields[i] = R.id.text10;
				}
				else if (i == 10)
				{
					boundFields[i] = R.id.text11;
				}
				else if (i == 11)
				{
					boundFields[i] = R.id.text12;
				}
				else if (i == 12)
				{
					boundFields[i] = R.id.text13;
				}
				else if (i == 13)
				{
					boundFields[i] = R.id.text14;
				}
				else if (i == 14)
				{
					boundFields[i] = R.id.text15;
				}
			}

		    // Chooses the layout whose suffix equals the column count, from 1 to 15; any other
		    // count leaves cursorAdapter null, so setListAdapter receives null.
		    if (visibleColumns.length == 1)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item1, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 2)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item2, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 3)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item3, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 4)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item4, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 5)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item5, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 6)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item6, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 7)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item7, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 8)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item8, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 9)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item9, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 10)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item10, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 11)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item11, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 12)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item12, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 13)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item13, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 14)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item14, null, projection, boundFields);
			}
		    else if (visibleColumns.length == 15)
			{
		    	this.cursorAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item15, null, projection, boundFields);
			}
			// The adapter starts with no cursor. initLoader(0) either calls onCreateLoader or
			// reuses an existing loader, and its cursor then arrives in onLoadFinished.
			setListAdapter(cursorAdapter);
			getLoaderManager().initLoader(0, null, this);
        }
        catch (Exception e)
        {
        	// Failures are only printed, and the loader is not started if any earlier step threw.
        	e.printStackTrace();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The other callbacks read this.context, so this assignment has to come before them.
		this.context = getActivity().getApplicationContext();
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1)
	{
	    String[] visibleColumns = AppUtils.getInListValues(this.context, ((Default)getActivity()).appState, false, "PatListFragment.Loader").split(",");
		// One extra slot for _id, which CursorAdapter requires: three columns give {_id, vfield1,
		// vfield2, vfield3}.
		String[] projection = new String[visibleColumns.length+1];
		for (int i = 0; i < visibleColumns.length+1; i++)
		{
			// Because i starts at 0 for _id, "vfield" + i matches the vfield(i+1) names used in
			// onActivityCreated.
			if (i == 0) projection[i] = "_id"; else  projection[i] = "vfield" + i;
		}
        Uri uri = PatListProvider.CONTENT_URI;
        // With no selection and no sort order, every provider row is returned in the provider's
        // default order.
        String where = null;
        String whereArgs[] = null;
        String sortOrder = null;
        return new CursorLoader(getActivity(), uri, projection, where, whereArgs, sortOrder);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Logged before the debounce check, so ignored taps are logged as well.
		AppUtils.logMessage(3, "STARTING: onListItemClick: " + AppUtils.currentDateString(((Default)getActivity()).appState, 0,true, false), this.context);

		try
		{
			// ignore a second touch that arrives within 300 ms of the previous one
			long timePassed = SystemClock.uptimeMillis() - this.lastClickTime;
			if (timePassed < 300)
			{
				AppUtils.logMessage(3, "(PAUSING) NEW ANDROID SDK COOL-OFF SECOND SKIPPING THIS USER TOUCH", this.context);
				return;
			}
			SetStartTimeForDelayBeforeNextUserInput("onListItemClick"); // so same click doesn't cause onListItemClick to fire again

			// Confirmation is requested only when the user is not logged in and the row maps to a
			// non-empty field1 value.
			boolean confirmRequired = false;
			String patientId = "";

			if (((Default)getActivity()).appState.loggedIn == false)
			{
				try
				{
					// id is the tapped row's _id column. The site filter doubles any single quote
					// in siteId so that it fits inside the SQL literal.
					String sql = "select field1 from tblandroid3 where _id=" + id + " and siteid='" + ((Default)getActivity()).appState.siteId.replace("'", "''") + "';";
					patientId = AppUtils.queryFirstString(sql, this.context);
					AppUtils.logMessage(3, "selected patid: " + patientId, this.context);
				}
				catch (Exception e)
				{
					// A lookup failure shows a toast and drops the tap; lastClickTime has already
					// been updated by then.
					Toast.makeText(this.context, "err000: " + e.toString(), Toast.LENGTH_LONG).show();
					return;
				}

				// An empty result keeps confirmRequired false, so the row goes straight to
				// patientRowPickedFromList.
				if (patientId.length() > 0)
				{
					confirmRequired = true;
				}
			}

			if (confirmRequired)
			{
				((Default)getActivity()).confirmRecordSelection(String.valueOf(id), patientId);
			}
			else
			{
				((Default)getActivity()).patientRowPickedFromList(String.valueOf(id));
			}
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), this.context);
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadFinished(Loader arg0, Object arg1)
	{
		// The cast is needed because the raw callbacks type delivers the result as Object.
		swapCursor(arg0, (Cursor)arg1);
	}

	@Override
	public void onLoaderReset(Loader arg0)
	{
		try
		{
			// Clears the adapter and closes its cursor, so no rows keep reading data that the
			// loader is releasing.
			this.cursorAdapter.changeCursor(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
	}
}
