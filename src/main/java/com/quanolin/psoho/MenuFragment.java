/*
 * Builds the side menu as a scrolling column of buttons, one per menu code. onCreateView fetches
 * comma-separated code and label lists from AppUtils and falls back to a single Subjects entry
 * when both are empty. It appends SYNC/Upload if missing and keeps only the first exit or logout
 * code. Each kept code gets a button id from 100 upward, stored with its code and label in
 * menuCodes and menuLabels, which MenuButtonListener reads on a tap. UpdateSubjectListCount later
 * rewrites the subject button, using the id and label remembered during the build.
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
import android.widget.ScrollView;

import java.util.LinkedHashMap;

public class MenuFragment extends Fragment {

 Context context;
 private int displayWidth = 0;
 private int displayHeight = 0;
  
  /**
   * Id of the button whose code matched modeLeft at build time; MenuButtonListener overwrites it
   * with the tapped button's id, and 0 means none.
   */
  int selectedButtonId = 0;
  private int subjectButtonId = 0;  // keeps track of the button id of the subject list
  private String subjectLabel = "";
  
  /**
   * Raw maps keyed by the boxed Integer button id, holding the code and label strings; the
   * listener casts the looked-up code back to String.
   */
  LinkedHashMap menuCodes = new LinkedHashMap();
  LinkedHashMap menuLabels = new LinkedHashMap();
  
   
  
  /**
   * Neither argument is stored; the fragment reads all its state from the hosting Default activity
   * once it is created.
   */
  static MenuFragment newInstance(Context context, String pageid) {
  
    MenuFragment f = new MenuFragment();

    return f;
  }
  
  
  // refreshes the subject count shown on the subject list button
  public void UpdateSubjectListCount() {
  AppUtils.logMessage(3,"STARTING: UpdateSubjectListCount",context);
  
   try {
   
   AppUtils.logMessage(3,"reading buttonid_subjectlist: "+subjectButtonId,context);
   
   // The id stays 0 until onCreateView has built a SUBJECTLIST button, so an earlier call changes
   // nothing.
   if (subjectButtonId != 0) {
   
    Button sbtn = (Button) getActivity().findViewById(subjectButtonId);
    String btntxt = sbtn.getText().toString();
    
    AppUtils.logMessage(3,"btntxt: "+btntxt,context);
    
    // Only a button that still shows the remembered label is rewritten; the count arrives as a
    // string from the first column of the query.
    if (btntxt.contains(subjectLabel)) {
       String statnum = AppUtils.queryFirstString("select count(1) from tblandroid3 where length(field1)>0 and siteid="+((Default)getActivity()).appState.siteId+";",context);
  
       // A result that is not a number throws, and the catch below then leaves the button text
       // unchanged.
       int inum = Integer.parseInt(statnum);
 
        AppUtils.logMessage(3,"statnum: "+inum,context);
       
       // Unlike the initial build, a zero count is shown here as ( 0 ) instead of a blank line.
       btntxt = "<big>"+subjectLabel+"</big><br><font color=#0000FF><i>(&nbsp;"+inum+"&nbsp;)</i></font>&nbsp;";
       sbtn.setText(Html.fromHtml(btntxt));
     }
    }    
   }
  catch (Exception e) {
   AppUtils.logMessage(3,"planned EXCEPTION.UpdateSubjectListCount: "+e.toString(),context);
   } 
 
  }
  
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((Default)getActivity()).returnFromLeft("YMenu.onActivityCreated"); 	
    
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

   // Kept in a field because UpdateSubjectListCount also logs and queries with it later.
   context = getActivity().getApplicationContext(); 
   
   Display display = getActivity().getWindowManager().getDefaultDisplay();
   displayWidth = display.getWidth();  // deprecated
   displayHeight = display.getHeight();  // deprecated
    
   // scrollview
   ScrollView scrollView = new ScrollView(context);
   scrollView.setBackgroundColor(Color.rgb(128,128,128));
 
  try {
  	
   String modeleft = ((Default)getActivity()).appState.modeLeft;
   
   AppUtils.logMessage(3,"YMenu.modeleft: "+modeleft,context);  

    LinearLayout myview = new LinearLayout(context);
    
    // when enabled, the menu takes 30% of the display width instead of 20%
    if (((Default)getActivity()).appState.portrait) {
      LinearLayout.LayoutParams myparams = new LinearLayout.LayoutParams(AppUtils.percentOf(displayWidth,30),this.displayHeight);
      myview.setLayoutParams(myparams);  
    }
    else {
      LinearLayout.LayoutParams myparams = new LinearLayout.LayoutParams(AppUtils.percentOf(displayWidth,20),this.displayHeight);
      myview.setLayoutParams(myparams);    
    }
    
  
    myview.setMinimumHeight(this.displayHeight);
    myview.setOrientation(LinearLayout.VERTICAL);
    myview.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
   
    // getting the labels and codes for the menu items will take place here - 
    String menuCode = "";
    String menuFriendly = "";
    menuCode = AppUtils.getMenuCodeList(context,((Default)getActivity()).appState);
    menuFriendly = AppUtils.getMenuFriendlyList(context,((Default)getActivity()).appState);
    
    // if site has no menus defined, then assume that it should look at subjects.
    
    if (menuCode.length() == 0 && menuFriendly.length() ==0) {
      menuCode = "SUBJECTLIST";
      menuFriendly = "Subjects";
    }
    
    
    // make sure the sync code is present at the END of the menu
    if (!menuCode.contains("SYNC")) {    	
     
      menuCode += ","+"SYNC";
      menuFriendly += ","+"Upload";     
    }
    
    
    // Labels are paired with codes by position. If the label list has fewer entries,
    // menuFriendlies[mf] throws, and the fragment returns an empty scroll view because myview is
    // only added at the end.
    String menuCodes[] = menuCode.split(",");
    String menuFriendlies[] = menuFriendly.split(",");
    
    // Ids start at 100 and rise by one for each button actually added, so the order of the ids
    // follows the order of the menu.
    int buttonid = 100;  // buttonids start at 10x
    int mf = 0;
    int exiteditems = 0;
    for (String mc: menuCodes) {
      String mfriendly = menuFriendlies[mf];
      
      boolean additem = true;
      // make sure only ONE EXITSITE/LOGOUT is added!!
      if (mc.toLowerCase().contains("exit") || mc.toLowerCase().contains("logout")) {
    	  if (exiteditems == 0) {
    		  exiteditems = 1;
    		  additem = true;
    	  }
    	  else {
    		  additem = false;
    	  }
      } 
      
      
      
      // A skipped item uses no button id and adds nothing to either map.
      if (additem) {
      

      // and put these codes and friendly names in an array, along with their corresponding buttonids
      
      this.menuCodes.put(buttonid,mc);
      this.menuLabels.put(buttonid,mfriendly);
      
      
      LinearLayout blay = new LinearLayout(context);
      blay.setGravity(Gravity.CENTER);
      
      
      if (((Default)getActivity()).appState.portrait) {
        LinearLayout.LayoutParams blayparams = new LinearLayout.LayoutParams(AppUtils.percentOf(displayWidth, 30),LinearLayout.LayoutParams.WRAP_CONTENT); 
        blay.setLayoutParams(blayparams);
      }  

      Button mbtn = new Button(context);
      // Removing the transformation method shows each label in the case it was written, instead of
      // in the button's default text transformation.
      mbtn.setTransformationMethod(null); 

      mbtn.setGravity(Gravity.CENTER);
      
      
       if (((Default)getActivity()).appState.portrait) {
    	mbtn.setWidth(AppUtils.percentOf(displayWidth, 30));
        mbtn.setHeight(AppUtils.percentOf(displayHeight,20));
        
      } else {  
    	mbtn.setWidth(AppUtils.percentOf(displayWidth, 20));
        mbtn.setHeight(AppUtils.percentOf(displayHeight,20));
      }     
         
      
      // highlight the currently selected menu item, except for exitsite
      if (modeleft.equals(mc)  && !mc.toLowerCase().equals("exitsite") ) {
        mbtn.setBackgroundColor(Color.WHITE);
        selectedButtonId = buttonid;  // remember the selected button
        mbtn.setTextColor(Color.BLUE);
      }
      else {
        mbtn.setTextColor(Color.BLACK);  
        mbtn.setBackgroundColor(Color.WHITE);
      }
        
      // The view id is the key the shared listener uses to find this button's code in menuCodes.
      mbtn.setId(buttonid);
      
      
      // The count is the number of tblandroid3 rows with a non-empty field1 for the current site;
      // a zero count shows a blank second line.
      if (mc.equals("SUBJECTLIST")) {
        // additionally, dynamically add the size of the subject list
        
        String statnum = AppUtils.queryFirstString("select count(1) from tblandroid3 where length(field1)>0 and siteid="+((Default)getActivity()).appState.siteId+";",context);
  
        int inum = Integer.parseInt(statnum);
     
        String countstr = "(&nbsp;"+inum+"&nbsp;)";
        if (inum==0) {
     	 countstr = "&nbsp;";
        }
        String btntxt = "<big>"+mfriendly+"</big><br><font color=#0000FF><i>"+countstr+"</i></font>&nbsp;";
        mbtn.setText(Html.fromHtml(btntxt));
        
        AppUtils.logMessage(3,"setting buttonid_subjectlist: "+buttonid,context);
        // Remembered so that UpdateSubjectListCount can find this button and check its label
        // later.
        subjectButtonId = buttonid;
        subjectLabel = mfriendly;
        
        
      }     
      else if (mc.equals("QUERYLIST")) {

		// Counts queries on subjects of the current site with resolvestatus 2 or 5, where touserid
		// is the current user or -1.
		String querycount = AppUtils.queryFirstString("select count(1) from tblquery where subjectid in (select subjectid from tblsubject "+
	              " where siteid='"+((Default)getActivity()).appState.siteId+"') "+
	              " and resolvestatus in (2,5) and (touserid="+((Default)getActivity()).appState.userId+" or touserid=-1);",context);
        
        int inum = Integer.parseInt(querycount);
     
        String countstr = "(&nbsp;"+inum+" to do&nbsp;)";
        
        String btngraph = "<font color=#0000FF>";
        // Any open item turns the count from blue to red, e.g. 3 shows "( 3 to do )" in red.
        if (inum > 0) {
        	  btngraph = "<font color=#FF5555>";
        }
        String btntxt = "<big>"+mfriendly+"</big><br>"+btngraph+"<i>"+countstr+"</font>";
        mbtn.setText(Html.fromHtml(btntxt));
      }
      else if (mc.equals("SYNC")) {
  	  	        
  	    // count new subjects
    
    	int syncitems = 0;
     // Counts subjects flagged localnew='1' in tblsubject; this query does not filter by site.
     String syncnum = AppUtils.queryFirstString("select count(1) from tblsubject where localnew='1';",context);

      
  	    int subjectnum = Integer.parseInt(syncnum);	    
  	  	syncitems = subjectnum;
  		
  		// media items are not counted
  		syncnum = "0";
    	int mediaitems = Integer.parseInt(syncnum);	 
    	syncitems += mediaitems; 

  	  	String syncstr = "&nbsp;";
  	  	if (syncitems 	> 0) {
  			syncstr = "(&nbsp;"+syncitems+"&nbsp;)";
  			mbtn.setText(Html.fromHtml("<big>"+mfriendly+"</big><br><font color=#0000FF><i>"+syncstr+"</font>")); 
  		} else {  
  		  syncstr = "(&nbsp;"+syncitems+"&nbsp;)";
  		  mbtn.setText(Html.fromHtml("<big>"+mfriendly+"</big><br><font color=#0000FF><i>"+syncstr+"</font>"));
  	    }
      
      }    
      else if (mc.equals("LOGOUT")) {
        // Only the exact code LOGOUT shows the user name; other logout-like codes fall to the
        // plain label.
        mbtn.setText(Html.fromHtml("<big>"+mfriendly+"</big><br><font color=#0000FF><i>(&nbsp;"+((Default)getActivity()).appState.username+"&nbsp;)</font>"));
      }
      else {
        // usual default case
     mbtn.setText(Html.fromHtml("<big>"+mfriendly+"</big>"));
      }
      
      // Each button gets its own listener instance, and every one of them points back to this
      // fragment.
      View.OnClickListener buttonListener = new MenuButtonListener(this);
      mbtn.setOnClickListener(buttonListener);


      blay.addView(mbtn);
         
      myview.addView(blay);
      // Incremented only for buttons that were added, so the ids stay consecutive.
      buttonid++; // required for unique ID
          
      // A 2×2 spacer follows each button to leave a thin gap.
      myview.addView(AppUtils.createSizedLayout(context, 2, 2));  // added a small layout to add very thin spaces between the buttons
      }
      
      // mf advances for every code, including skipped exit items, so each later label stays paired
      // with its own code.
      mf++;  // need to count in parallel
    }
    
    scrollView.addView(myview);
    
    }
	catch (Exception e) {
      // After any failure the returned ScrollView has no menu in it, because myview is only added
      // once the loop finishes.
      AppUtils.logMessage(3,"EXCEPTION in YMenu: "+e.toString(),context);
      e.printStackTrace();
    }
	
	return scrollView;
    
  }
}
