package com.quanolin.psoho;

import android.view.View;

import java.util.Iterator;
import java.util.Map;

/*****************************************************************************/
/* button listener to handle clicks within the "choiceDialog" dialog         */
/*****************************************************************************/
class ChoiceClickListener implements android.view.View.OnClickListener
{
	final ChoiceDialog dialog;
    ChoiceClickListener(ChoiceDialog w)
    {
    	dialog=w;
    }
    @Override
    public void onClick(View v) 
    {
    	// The index comes from the button id, e.g. 1002 gives index 2, the third entry. The loop
    	// reads index+1 entries, so the last value read is the clicked choice. This relies on
    	// choices not changing after the buttons were built.
    	int selectedIndex=-1;
    	selectedIndex=v.getId()-1000;
    	String str="";
    	
		//walk to the choice that belongs to the clicked button
		Iterator localIterator = dialog.choices.entrySet().iterator(); 
		int loopLimit=0;
		while (loopLimit<=selectedIndex)
		{  
			@SuppressWarnings("unchecked")
				Map.Entry me = (Map.Entry)localIterator.next(); //retrieve the next name value pair
			str=me.getValue().toString();
			loopLimit+=1;
		}
		String output=str;
		// Returns the code before the first '|', e.g. "3|Site C" gives "3". A value without '|' is
		// returned whole.
		if(str.contains("|")) output=str.split("\\|")[0]; 
        //returns the code of the choice clicked
        dialog.callback.onResult(output);
        dialog.dismiss();
    }
}
