/*
 * Builds a scrollable screen holding only an empty, vertical, centered LinearLayout inside a
 * ScrollView. Once the activity is created, the fragment tells its host activity to run
 * returnFromRight with the tag "winventory". Each time onCreateView runs, the display size is read
 * into fields.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class InventoryFragment extends Fragment 
{

    private Context context;
    private int screenWidth;
    private int screenHeight;
    
    static InventoryFragment newInstance() 
    {
        InventoryFragment f = new InventoryFragment();
        return f;
    }
     
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        // The host activity must be a Default; with any other activity, the cast on the next line
        // throws a ClassCastException.
        super.onActivityCreated(savedInstanceState);
		((Default) getActivity()).returnFromRight("winventory");
	}  
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		// The views below are built on the application context rather than on the activity.
		this.context = getActivity().getApplicationContext();
		Display display = getActivity().getWindowManager().getDefaultDisplay();        
        screenWidth = (int)display.getWidth();
        screenHeight = (int)display.getHeight();
        
		LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.setLayoutParams(layoutParams);

		// A ScrollView accepts one direct child, so any content added to this screen belongs in
		// mainLayout, not in mainView.
		ScrollView mainView = new ScrollView(context);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mainView.setLayoutParams(mainParams);

		mainView.addView(mainLayout);
			
        return mainView;
    }
    
}
