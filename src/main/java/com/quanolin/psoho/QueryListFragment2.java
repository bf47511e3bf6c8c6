/*
 * Builds the query list screen: two filter panels, a header row and a white container, inside a
 * horizontal root at least as tall as the screen. Panel and cell widths derive from the static
 * columnWidth that newInstance sets, so newInstance must run before the view is built. Filter
 * captions come from the hosting Default activity's appState, and the two buttons pass clicks to
 * SubjectFilterListener and StatusFilterListener. After the view exists, onActivityCreated records
 * an analytics event and calls the activity's loadQueryListFragment.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;

public class QueryListFragment2 extends Fragment {
	/**
	 * Static, so one value is shared by every instance and the most recent newInstance call wins;
	 * it stays 0 until newInstance runs.
	 */
	private static int columnWidth;
	Context context;
	private int screenHeight;
	private int screenWidth;
	

    /**
     * Subtracts 19 from the given width; for example width 1000 gives columnWidth 981, which later
     * yields filter panels 327 wide and, with four header labels, cells 245 wide after integer
     * division.
     */
    static QueryListFragment2 newInstance(int width) {
    	QueryListFragment2 f = new QueryListFragment2();
        QueryListFragment2.columnWidth = width - 15 - 4;
        return f;
    }

    /**
     * The framework calls this after onCreateView, so the filter row and header already exist when
     * loadQueryListFragment runs; the analytics call uses event code 1056 and includes the current
     * study name.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.writeEventFile(context, 1056, ((Default)this.getActivity()).appState, "", "Query list loaded for study " + ((Default)this.getActivity()).appState.studyName, "", "", "WQueryList.onActivityCreated");
        
        
        ((Default)this.getActivity()).loadQueryListFragment();

    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Keeps the application context in a field that the filter listeners read for logging.
    	context = this.getActivity().getApplicationContext();
    	
		//get device display size
		Display display = this.getActivity().getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		LinearLayout v = new LinearLayout(context);	
	    v.setOrientation(LinearLayout.VERTICAL);
	    v.setGravity(Gravity.LEFT | Gravity.TOP);
	    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		//add vertical white space above the header
		v.addView(AppUtils.createSizedLayout(context, 45, 45));
		
		
		LinearLayout z = AppUtils.createLinearLayout(context,"hor",columnWidth,0,Gravity.CENTER,0,0);
		
		
		// An empty filter value means no filter is applied, so the caption says all subjects are
		// shown; otherwise it shows the filter value, for example ID = 42.
		String filterSubjectInfo = "";
		if(((Default)this.getActivity()).appState.queryFilterSubject.length()==0)
		{
			filterSubjectInfo = "Showing all subjects";
		}
		else
		{
			filterSubjectInfo = "ID = " + ((Default)this.getActivity()).appState.queryFilterSubject;	
		}
		
		String filterStatusInfo = "";
		if(((Default)this.getActivity()).appState.queryFilterStatus.length()==0)
		{
			filterStatusInfo = "Showing all statuses";
		}
		else
		{
			filterStatusInfo = "Status = " + ((Default)this.getActivity()).appState.queryFilterStatus;	
		}
		
		// Each filter panel is a third of columnWidth wide, so together the two panels span two
		// thirds of the row width.
		LinearLayout o1 = AppUtils.createLinearLayout(context,"vert",(int) (columnWidth/3),0,Gravity.CENTER,0,0);

		  TextView t3 =new TextView(context);
		  t3.setGravity(Gravity.CENTER);
		  t3.setText(Html.fromHtml("<big><b>"+filterSubjectInfo+"</b></big>"));
		  t3.setTextColor(0xFF000000);
		  o1.addView(t3);	
		  
		  
		  o1.addView(AppUtils.createSizedLayout(context, 15, 15));
		  LinearLayout o2 = AppUtils.createLinearLayout(context,"hor",0,0,Gravity.CENTER,0,0);
		//add the button "Filter by Subject"
			Button t = AppUtils.createStyledButton(context, ((Default)this.getActivity()).appState, 0, 0, 300017,
					"Filter by Subject", false, false, true);
			
			//open the subject filter on click
			t.setOnClickListener(new SubjectFilterListener(this));
			o2.addView(t);	
			
		o1.addView(o2);
		
		z.addView(o1);

		LinearLayout o3 = AppUtils.createLinearLayout(context,"vert",(int) (columnWidth/3),0,Gravity.CENTER,0,0);

		  TextView t4 =new TextView(context);
		  t4.setGravity(Gravity.CENTER);
		  t4.setText(Html.fromHtml("<big><b>"+filterStatusInfo+"</b></big>"));
		  t4.setTextColor(0xFF000000);
		  o3.addView(t4);	
		  
		  
		  o3.addView(AppUtils.createSizedLayout(context, 15, 15));
		  
		  LinearLayout o4 = AppUtils.createLinearLayout(context,"hor",0,0,Gravity.CENTER,0,0);
			Button t5 = AppUtils.createStyledButton(context, ((Default)this.getActivity()).appState, 0, 0, 300017,
					"Filter by Status", false, false, true);
			
			//open the status filter on click
			t5.setOnClickListener(new StatusFilterListener(this));
			o4.addView(t5);	
			
		o3.addView(o4);
		z.addView(o3);
		
		
		v.addView(z);
		v.addView(AppUtils.createSizedLayout(context, 45, 45));
			//render header row
		String headersList = "Title," +  AppUtils.getSubjectLabel(context, ((Default)this.getActivity()).appState.syncTask) + ",To,Status";
		// The header has four comma-separated labels unless the label from getSubjectLabel holds
		// commas. split still counts an empty middle label, but StringTokenizer skips it, so cell
		// widths always use the split count.
		int numberColumns = 1;
		try{
			numberColumns = headersList.split(",").length;}
		catch(Exception hghhh){
			hghhh.printStackTrace();
		}
		
		
		// numberRows is fixed at 1, so the loop builds the single header row.
		int numberRows = 1;
		for(int rowIndex = 0;rowIndex < numberRows;rowIndex++)
		{	

			LinearLayout headerRow =  null;
			
				try{
					headerRow = new LinearLayout(context);
					headerRow.setBackgroundColor(0xFF000000);
					headerRow.setPadding(2,2,2,2);

					headerRow.setOrientation(LinearLayout.HORIZONTAL);
					headerRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					// Header buttons get consecutive ids starting at 1000, so four labels receive
					// ids 1000 to 1003.
					int countr = 1000;
					StringTokenizer st = new StringTokenizer(headersList,",");
					while (st.hasMoreTokens())
					{
					
					
						LinearLayout headerColumn = new LinearLayout(context);
						// Each cell and its button share the width columnWidth divided by the
						// column count.
						headerColumn.setLayoutParams(new LinearLayout.LayoutParams(
								(columnWidth/numberColumns), LinearLayout.LayoutParams.WRAP_CONTENT));
						((LinearLayout) headerColumn).setWeightSum(1f);
						headerColumn.setBackgroundColor(0xFFCCCCCC);
						headerColumn.setPadding(2,2,2,2);
						


						Button testo = new Button(context);
						
						testo.setLayoutParams(new LinearLayout.LayoutParams((columnWidth/numberColumns),LinearLayout.LayoutParams.WRAP_CONTENT));
						testo.setPadding(8, 5, 0, 0);
						testo.setGravity(Gravity.LEFT);
						testo.setBackgroundColor(Color.rgb(10, 10, 15));
						testo.setTextColor(Color.rgb(200, 220, 255));
						String zt = st.nextToken();
						testo.setText(Html.fromHtml(zt));

						testo.setId(countr);


						headerColumn.addView(testo);
						headerRow.addView(headerColumn);
						countr++;
						
					}

					
					// The row is added only after every label succeeds; if any step throws, the
					// catch below logs it, shows an err000 toast and the screen has no header row.
					v.addView(headerRow);


				}
				catch (Exception esv){
					
					AppUtils.logMessage(3, "exception caught", context);
					AppUtils.logMessage(3, esv.getMessage(), context);
					esv.printStackTrace();
					Toast.makeText(context, "err000: "+ esv.toString(), Toast.LENGTH_LONG).show();
				}
				
		}
		
		
		

		// A white container with id 4 is added below the header with no children of its own in
		// this method.
		LinearLayout cc_wapgrid = new LinearLayout(context);
		cc_wapgrid.setId(4);
		cc_wapgrid.setBackgroundColor(Color.WHITE);
		cc_wapgrid.setPadding(0,2,0,2);
		v.addView(cc_wapgrid);

		// The returned root places a white column, created with width argument 1, to the left of
		// the content built above.
		LinearLayout bb = AppUtils.createLinearLayout(context,"hor",-1,-1,Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0);

		bb.setMinimumHeight(screenHeight);

		LinearLayout hh = AppUtils.createLinearLayout(context, "vert", 1, -1, Gravity.LEFT, 0, 0);

		hh.setBackgroundColor(Color.WHITE);
		bb.addView(hh);
		
 		bb.addView(v);

return bb;	
}
	
}
