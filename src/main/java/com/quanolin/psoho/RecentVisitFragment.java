/*
 * Shows an empty full-screen ScrollView and, once the hosting activity is created, reports back to
 * it through returnFromRight with the tag wrecentvisit. Both lifecycle methods log their start and
 * end and catch any Exception from their main work, so failures are logged rather than propagated.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;

public class RecentVisitFragment extends Fragment {
	private int screenHeight;
	private int screenWidth;
	private Context context;
	private LinkedHashMap visitHistory = new LinkedHashMap();

	static RecentVisitFragment newInstance() {
        return new RecentVisitFragment();
    }

    /**
     * Runs after onCreateView; an exception from returnFromRight is printed and logged at error
     * level instead of reaching the framework.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("jdoe", "starting: " + "wrecentvisit.onactivitycreated");
        try{
    	((Default)this.getActivity()).returnFromRight("wrecentvisit");
        }
        catch (Exception bkd)
        {
        	bkd.printStackTrace();
        	Log.e("jdoe","EXCEPTION IN wrecentvisit.onactivitycreated, " + bkd.toString());
        }
        Log.d("jdoe", "ending: " + "wrecentvisit.onactivitycreated");
    }

    /**
     * Returns the ScrollView with no child views; if building it throws, the method returns null,
     * so the fragment then has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("jdoe", "starting: " + "wrecentvisit.oncreateview");
        ScrollView hh;
    	try{
    	context = this.getActivity().getApplicationContext();
		//get device display size
		Display display = this.getActivity().getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		LinearLayout bb = new LinearLayout(context);
	    bb.setOrientation(LinearLayout.VERTICAL);
	    bb.setGravity(Gravity.LEFT);
	    bb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Fills its parent in both directions through MATCH_PARENT layout parameters.
		hh = new ScrollView(context);
	
		hh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
        Log.d("jdoe", "ending: " + "wrecentvisit.oncreateview");
    	} 
    	catch (Exception oom){
        	oom.printStackTrace();
        	Log.e("jdoe","EXCEPTION IN wrecentvisit.oncreateview, " + oom.toString());
        	hh = null;
        }
        return hh;
    }
    
}
