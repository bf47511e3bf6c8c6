/*
 * Shows rows from QueryListProvider.contentUri in a single-choice list and opens a preview for the
 * row the user taps. onCreate keeps the application context, and onActivityCreated builds a cursor
 * adapter with no cursor and starts loader 0. That loader's callbacks create a CursorLoader, hand
 * the loaded cursor to the adapter and clear it on reset. A tap looks up queryid and subjectid in
 * tblquery for that row and site, stores them with mode QUERYPREVIEW in the hosting Default
 * activity's appState, and asks the activity to dispatch the dialog.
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
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class QueryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, Runnable {
	private Context context;
    /**
     * Built in onActivityCreated; the loader callbacks swap its cursor, so they rely on it being
     * built first.
     */
    private SimpleCursorAdapter cursorAdapter;  
    
    static QueryListFragment newInstance() {
        return new QueryListFragment();
    }
    
    /**
     * changeCursor also closes the previous cursor. A failure, such as an adapter that was never
     * built, is printed and ignored.
     */
    public void updateCursor( Loader loader, Cursor newCursor ) {
        try {
            cursorAdapter.changeCursor( newCursor );
        } catch ( Exception e ) {
            e.printStackTrace();
        } // try-catch
    } // method
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        // Only the number of labels is used here: four labels give columns vfield1 to vfield4
        // bound to text1 to text4. This string must stay equal to the one in onCreateLoader, whose
        // projection has to contain these columns.
        String itemsStr = "Title,Subject,To,Status";
        super.onActivityCreated( savedInstanceState );
        try {
        	setEmptyText( "No records" );
        	// Single-choice mode with touch focus lets the list keep one row checked.
        	getListView().setFocusableInTouchMode( true );
        	getListView().setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        	String[] items = itemsStr.split( "\\," );
        	String[] columns = new String[items.length];
        	int[] resources = new int[items.length];
        	for ( int i = 0; i < items.length; i++ ) {
        		// Numbering starts at 1 to match the projection, where index 0 is _id.
        		columns[i] = "vfield" + String.valueOf( i + 1 );
    			// Fifteen view ids are mapped; a slot past index 14 would keep the int default of
    			// 0.
    			if ( i == 0 ) {
    				resources[i] = R.id.text1;
    			} else if ( i == 1 ) {
    				resources[i] = R.id.text2;			
    			} else if ( i == 2 ) {
    				resources[i] = R.id.text3;		
    			} else if ( i == 3 ) {
    				resources[i] = R.id.text4;
    			} else if ( i == 4 ) {
    				resources[i] = R.id.text5;		
    			} else if ( i == 5 ) {
    				resources[i] = R.id.text6;		
    			} else if ( i == 6 ) {
    				resources[i] = R.id.text7;
    			} else if ( i == 7 ) {
    				resources[i] = R.id.text8;
    			} else if ( i == 8 ) {
    				resources[i] = R.id.text9;
    			} else if ( i == 9 ) {
    				resources[i] = R.id.text10;
    			} else if ( i == 10 ) {
    				resources[i] = R.id.text11;
    			} else if ( i == 11 ) {
    				resources[i] = R.id.text12;
    			} else if ( i == 12 ) {
    				resources[i] = R.id.text13;
    			} else if ( i == 13 ) {
    				resources[i] = R.id.text14;
    			} else if ( i == 14 ) {
    				resources[i] = R.id.text15;
    			} // if - else if    			
    		} // for
    		// Each label count has a row layout with that many text views; a count outside 1 to 15
    		// leaves the adapter null.
    		if ( items.length == 1 ) {
    			// The adapter starts without a cursor; the loader supplies one in onLoadFinished.
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item1, null, columns, resources ); 
    		} else if ( items.length == 2 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item2, null, columns, resources );  
    		} else if ( items.length == 3 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item3, null, columns, resources );  
    		} else if ( items.length == 4 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item4, null, columns, resources );  
    		} else if ( items.length == 5 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item5, null, columns, resources );  
    		} else if ( items.length == 6 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item6, null, columns, resources );  
    		} else if ( items.length == 7 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item7, null, columns, resources );  
    		} else if ( items.length == 8 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item8, null, columns, resources );  
    		} else if ( items.length == 9 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item9, null, columns, resources );  
    		} else if ( items.length == 10 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item10, null, columns, resources ); 
    		} else if ( items.length == 11 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item11, null, columns, resources ); 
    		} else if ( items.length == 12 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item12, null, columns, resources );
    		} else if ( items.length == 13 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item13, null, columns, resources );
    		} else if ( items.length == 14 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item14, null, columns, resources );
    		} else if ( items.length == 15 ) {
    			cursorAdapter = new SimpleCursorAdapter( getActivity(), R.layout.list_item15, null, columns, resources );    				    				
    		} // if-else
    		setListAdapter( cursorAdapter );            	
    		// Starts loader 0, or reconnects to it, with this fragment as callbacks; a new loader
    		// is built by onCreateLoader.
    		getLoaderManager().initLoader( 0, null, this );
        } catch ( Exception e ) {
            e.printStackTrace();
        } // try-catch
    } // method

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The application context outlives the activity and is passed to AppUtils for logging and
        // queries.
        context = getActivity().getApplicationContext();
    } // method

    /**
     * Builds the projection from the same label string as onActivityCreated and puts _id first,
     * because cursor adapters need that column to supply row ids. No selection, arguments or sort
     * order are passed to the provider.
     */
    public Loader onCreateLoader( int id, Bundle args ) {
        String itemsStr = "Title,Subject,To,Status";
        String[] items = itemsStr.split( "\\," );
        // Four labels give five columns: _id, vfield1, vfield2, vfield3 and vfield4.
        String[] projection = new String[items.length + 1];
        for ( int i = 0; i < projection.length; i++ ) {
            if ( i == 0 ) {
            	projection[i] = "_id";
            } else {
                projection[i] = "vfield" + String.valueOf( i );
            } // if    		
        } // for
        Uri contentUri = QueryListProvider.contentUri;
        return new CursorLoader( getActivity(), contentUri, projection, null, null, null );
    } // method

    /**
     * The id is the row's _id from the cursor and is used to read queryid and subjectid for the
     * current site. If either lookup throws, the method returns before touching appState.
     * Otherwise the hosting activity, which must be a Default, receives the values and is asked to
     * dispatch QUERYPREVIEW.
     */
    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
        AppUtils.logMessage(3,"STARTING: QueryListFragment.onListItemClick",context);
        String label;
        String visitId;
        try {
        	// escape quotes so the site id cannot break out of the SQL literal
        	String rawDataQuery = "select queryid from tblquery where _id="+id+" and siteid='"+String.valueOf(((Default)this.getActivity()).appState.siteId).replace("'", "''")+"';";
        	label = AppUtils.queryFirstString(rawDataQuery, this.context);
        	String rawDataQuery2 = "select subjectid from tblquery where _id="+id+" and siteid='"+String.valueOf(((Default)this.getActivity()).appState.siteId).replace("'", "''")+"';";
        	visitId = AppUtils.queryFirstString(rawDataQuery2, this.context);
        } catch (Exception e) {
	        AppUtils.logMessage(3,"EXCEPTION 000: "+e.toString(),context);
	        e.printStackTrace();
	        return;
        } // try-catch
        // The ids are stored before the mode is set and dispatch is called, so dispatchDialogMode
        // sees this row's values.
        try {
        	((Default)this.getActivity()).appState.queryId = label;
        	((Default)this.getActivity()).appState.subjectId = visitId;
        	((Default)this.getActivity()).appState.modeDialog = "QUERYPREVIEW";
        	((Default)this.getActivity()).dispatchDialogMode("QueryListFragment.onListItemClick");
		} catch (Exception e) {
	        AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),context);
	        e.printStackTrace();
		} // try-catch
    } // method

    /**
     * Drops the adapter's reference to the cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset( Loader loader ) {
        try {
            cursorAdapter.changeCursor( null );
        } catch ( Exception e ) {
            e.printStackTrace();
        } // try-Catch
    } // method

    @Override
    public void run() {
    } // method
        
    /**
     * The loaded data arrives as Object because the callbacks interface is used without type
     * parameters, so it is cast to Cursor here.
     */
    @Override
    public void onLoadFinished( Loader arg0, Object arg1 ) {
        updateCursor( arg0, (Cursor) arg1 );
    } // method
} // class
