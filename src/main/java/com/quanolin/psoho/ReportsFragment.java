/*
 * Shows a mostly empty reports screen: a vertical ScrollView holding a horizontal row at least as
 * tall as the screen, with a narrow white column on the left and an empty centered content area.
 * Once the activity is created it reports back to the hosting Default activity through
 * returnFromRight with the tag wreports.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ReportsFragment extends Fragment {
	private int screenHeight;
	private int screenWidth;
	private Context context;

	static ReportsFragment newInstance() {
        return new ReportsFragment();
    }

    /**
     * Runs after onCreateView, so the layout already exists when the activity is notified.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Default)this.getActivity()).returnFromRight("wreports");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
    	context = this.getActivity().getApplicationContext();
		//get device display size
		Display display = this.getActivity().getWindowManager().getDefaultDisplay(); 
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		LinearLayout bb = new LinearLayout(context);
	    bb.setOrientation(LinearLayout.VERTICAL);
	    bb.setGravity(Gravity.CENTER);
	    bb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    
	    LinearLayout z = AppUtils.createLinearLayout(context,"hor",-1,-1,Gravity.CENTER,0,0);
	    // Setting the minimum height to the display height makes the row fill at least one screen
	    // inside the ScrollView.
	    z.setMinimumHeight(screenHeight);
		LinearLayout hh = AppUtils.createLinearLayout(context, "vert", 1, -1, Gravity.LEFT, 0, 0);
		hh.setBackgroundColor(Color.WHITE);
		z.addView(hh);
		z.addView(bb);
		
		ScrollView v = new ScrollView(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		v.addView(z);
		
        return v;
    }
}
