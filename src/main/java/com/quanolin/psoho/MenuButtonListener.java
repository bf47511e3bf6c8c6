package com.quanolin.psoho;

import android.view.View;

class MenuButtonListener implements View.OnClickListener {
	
  final MenuFragment holder;
   
  MenuButtonListener(MenuFragment holder) {
            this.holder = holder;
  }
            
  @Override
  public void onClick(View v) {
                // listen for button taps

	// one listener is used for all menu buttons; the button id selects the menu code
	try 
	{
		if (((Default)holder.getActivity()).dialogChoice > 0) {
	     	// do nothing 
			((Default)holder.getActivity()).dialogChoice--;
		}
		else {
			// first, reset the selected button
			
			if (holder.selectedButtonId>0) {
				holder.selectedButtonId = 0;
			}
			
			// set the new id
			holder.selectedButtonId = v.getId();
			
			// there is a menucode which may contain the action behind a button click - get it and decide what to do
			String sub_menucode = (String) holder.menuCodes.get(holder.selectedButtonId);
			
			AppUtils.logMessage(3,"ButtonListener.sub_menucode: "+sub_menucode,holder.context);

			if (sub_menucode.toLowerCase().equals("exitsite")) {
			}
		
			if (sub_menucode.toLowerCase().contains("logout") || sub_menucode.contains(((Default)holder.getActivity()).appState.logoutLabel)) {
				sub_menucode = "EXITSITE";  // changes into internal name
				
			}
			
			if (sub_menucode.equals("SUBJECTLIST") || sub_menucode.equals("QUERYLIST")) {
				
				
			  // but in the case of SUBJECTLIST and QUERYLIST, simply make modeleft = sub_menucode
			  og_log:
			  {
			  }
			  AppUtils.logMessage(3,"injecting modeleft = subjectlist or querylist",holder.context);
			  
			  ((Default)holder.getActivity()).appState.modeLeft = sub_menucode;
			  
			}
			
			if (sub_menucode.equals("QUERYLIST") && !((Default) holder.getActivity()).subjectsLoaded) {			
				
				AppUtils.logMessage(3,"FORCING SUBJECTLIST TO LOAD FIRST",holder.context);
				
				((Default)holder.getActivity()).appState.modeLeft = "SUBJECTLIST";
				
				if (((Default)holder.getActivity()).appState.portrait) {
					((Default)holder.getActivity()).appState.modeLeft = "HIDELEFT";
				}
				
				
				
				((Default)holder.getActivity()).appState.modeTop = "SUBJECTLIST";
				((Default)holder.getActivity()).appState.modeRight = "SUBJECTLIST";
				((Default)holder.getActivity()).appState.modeDialog = "";
						
				((Default)holder.getActivity()).dirtyFlag = 1;
				
				// and launch the load of subjects now
			    ((Default)holder.getActivity()).fragmentAction("yheader.buttonlistener.a");			
		
			}
			else {
			
		
		  ((Default)holder.getActivity()).dirtyFlag = 1;
		  
		  // need to inject specific instructions for the yheader about what to 
			// load in the yyfooter so it can decide
		  if (!sub_menucode.equals("SYNC")) {
		  	((Default)holder.getActivity()).appState.modeTop = sub_menucode; // inject the menucode!
		  }
		  else {
		  	// do not inject the sync menucode
		  }
		  ((Default)holder.getActivity()).appState.modeRight = sub_menucode; // inject the menucode!
		  ((Default)holder.getActivity()).appState.modeDialog = "";
		  
		  ((Default)holder.getActivity()).fragmentAction("yheader.buttonlistener.b");
			}
		 
		}

		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),holder.context);
			e.printStackTrace();
		}
		
	}
}
