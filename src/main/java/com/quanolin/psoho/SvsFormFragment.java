/*
 * Hosts a FormView sized from the dimensions given to newInstance and turns the progress strings
 * it reports into actions on the hosting Default activity. onCreateView reads the display size,
 * builds nested layouts around the FormView and attaches a FormProgressListener, which passes each
 * reported string to handleProgress. onActivityCreated then initializes formView, so it depends on
 * onCreateView having created it. handleProgress matches bracketed tokens to activity calls, audio
 * recording changes or a background color set by updatePaperColor. The remaining public methods
 * forward to formView and log any exception, including the one raised when formView is null.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public class SvsFormFragment extends Fragment {

    /**
     * All four sizes are static, so they are shared by every instance and hold whatever the last
     * newInstance call stored; before any call they are 0.
     */
    private static float formWidth = 0;
    private static float formHeight = 0;
    private static float previewWidth = 0;
    private static float previewHeight = 0;
    /**
     * Is null until onCreateView runs, so any method called earlier logs with a null context.
     */
    Context context;

    private float screenWidth;
    private float screenHeight;

    private int retryCount = 0;
    public String lastProgress = "";
    private String pendingAction = "";

    /**
     * Created in onCreateView; it stays null when onCreateView fails before that point, and the
     * delegating methods below then catch the resulting exception and log it.
     */
    public FormView formView;

    public SvsFormFragment() {

    }

    /**
     * Creates the fragment and stores the sizes statically; the zoomed layout in onCreateView
     * sizes its form box from previewWidth and previewHeight, and the outer layouts from formWidth
     * and formHeight.
     */
    static SvsFormFragment newInstance(float incomingFormWidth, float incomingFormHeight, float incomingPreviewWidth, float incomingPreviewHeight) {
    	SvsFormFragment f = new SvsFormFragment();
        SvsFormFragment.formWidth = incomingFormWidth; 
        SvsFormFragment.formHeight = incomingFormHeight; 
        SvsFormFragment.previewWidth = incomingPreviewWidth; 
        SvsFormFragment.previewHeight = incomingPreviewHeight; 
        return f;
    }

    /**
     * Dispatches one progress string from the FormView by exact match, except [SAVECLOSE], which
     * only needs to be a prefix. Strings that match nothing are logged as unrecognized; any
     * Exception, including one from a missing activity, is caught and logged here.
     */
    void handleProgress(String thisProgress) {
        try {
        	AppUtils.logMessage(3, "VFNListenerGo: " + thisProgress, context);
        
        	
    		
        	if(thisProgress.equals("[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]")) ((Default)this.getActivity()).formActionRedraw();
    		else if(thisProgress.equals("[BITFLIPWHITE]")) updatePaperColor(0);//white
    		else if(thisProgress.equals("[BITFLIPBLACK]")) updatePaperColor(1);//black
    		else if(thisProgress.equals("[BITFLIPGREEN]")) updatePaperColor(2);//green    
    		else if(thisProgress.equals("[SIMULATESYNCBUTTON]")) ((Default)this.getActivity()).simulateSyncButtonPushed("vfnlistenergo.[simulatesyncbutton]");
    		else if(thisProgress.equals("[StartPromptToChangeNAFormToNew]")) ((Default)this.getActivity()).startDialogChangeNAFormToNew();
    		
    		//audio
    		else if(thisProgress.equals("[SHOULDBERECORDINGTOAST]")) {if(!((Default)this.getActivity()).recording) Toast.makeText(context,"Should audio recording be on?", Toast.LENGTH_SHORT).show();}
    		else if(thisProgress.equals("[PAUSEAUDIO]")) {
    			if(((Default)this.getActivity()).recording)  { 
    				if(!((Default)this.getActivity()).recordAction(false))
    				{ 
    					Toast.makeText(this.context,"Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
    				}
    				Toast.makeText(context,"Audio recording halted", Toast.LENGTH_SHORT).show();
    			}
    		}
    		else if(thisProgress.equals("[STARTAUDIO]")) {
    			if(!((Default)this.getActivity()).recording)  { 
    				if(!((Default)this.getActivity()).recordAction(true))
    				{
    					Toast.makeText(this.context,"Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
    				}
    				((Default)this.getActivity()).refreshHeaderNoSave();
    			}
    		}
    		else if(thisProgress.equals("[STOPAUDIO]")) {
    			if(((Default)this.getActivity()).recording) { 
    				if(!((Default)this.getActivity()).recordAction(false))
    				{ 
    					Toast.makeText(this.context,"Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
    				}
    				((Default)this.getActivity()).refreshHeaderNoSave();}
    		}

    		else if(thisProgress.equals("[UPDATEERASERICON]")) ((Default)this.getActivity()).refreshHeaderButtons();
    		
    		else if(thisProgress.equals("[FRAGACTION]")) ((Default)this.getActivity()).fragmentAction("vfnlistenergo.fragaction");
    		else if(thisProgress.equals("[REQUESTFORMNAVIGATOR]")) {
    			((Default)this.getActivity()).appState.modeDialog = "SVS_MENU_SHOW_FORM_NAVIGATOR";
				((Default)this.getActivity()).showProgressThenBg(true);
			}
    		else if(thisProgress.equals("[ACTIVITYSTATUS]")) {
    		}
    		else if(thisProgress.equals("[UNDIM]")) ((Default)this.getActivity()).restoreScreen("wsvsnew.vfnlistenergo.undim");
    		else if(thisProgress.equals("[TAKENEWPICTURE]")) {
    			
    		} 
    		else if(thisProgress.startsWith("[SAVECLOSE]")) {
    			// The text after the first | is passed on; for example [SAVECLOSE]|form7 sends
    			// form7. Without a | the index 1 lookup throws, which the outer catch logs.
    			AppUtils.logMessage(3, "WSVSNEW SAVECLOSE BRANCH", context);
    			((Default)this.getActivity()).sendSignalForSaveClose(thisProgress.split("\\|")[1], "VFNListenerGo.WSVSNEW SAVECLOSE BRANCH");
    		} 
    		else if(thisProgress.equals("[BUILTIN_INSTRUCT_DRAWABLEPAGES]")) {
    			//go to instructions
    			AppUtils.logMessage(3, "[BUILTIN_INSTRUCT_DRAWABLEPAGES]", context);
    			((Default)this.getActivity()).startDialogInstructDrawablePages();
    		}
    		else if(thisProgress.equals("[BARCODESCANNER]")) {
    			//go to barcode scanner
    			AppUtils.logMessage(3, "[BARCODESCANNER]", context);
    			((Default)this.getActivity()).scanWithCamera();
    		}
    		else if(thisProgress.equals("[BUILTIN_INSTRUCT_AUDIORECORD]")) {
    			//go to instructions
    			AppUtils.logMessage(3, "[BUILTIN_INSTRUCT_AUDIORECORD]", context);
    			((Default)this.getActivity()).startDialogInstructAudioRecord();
    		} 
    		else if(thisProgress.equals("[WEBCALL]")) {
    			((Default)this.getActivity()).appState.modeDialog = "SVS_WEBCALL";;
    			((Default)this.getActivity()).showProgressThenBg(true);
    		}
    		else {
    			//unknown value for progress, technically it is an exception
    			AppUtils.logMessage(3, "unrecognized value for progress: " + thisProgress, context);
    		}
    		
        }
        catch(Exception dkd90) {
        	AppUtils.logMessage(3, "EXCEPTION: " + dkd90.toString(), context);
            dkd90.printStackTrace();
        }
    }

    /**
     * Stops an active recording, as the pause token does, but reports microphone failure only in
     * the log rather than in a toast; it does nothing when not recording.
     */
    public void stopRecorder() {
    	AppUtils.logMessage(3, "STARTING: ManualPauseAudio", context);
    	try {
    		if(((Default)this.getActivity()).recording) { 
    			if(!((Default)this.getActivity()).recordAction(false))
    			{ 	
    				AppUtils.logMessage(3, "EXCEPTION.Microphone failure, audio not recording (try again or reboot tablet to fix)", context);
    			}
    			Toast.makeText(context, "Audio recording halted", Toast.LENGTH_SHORT).show();
    		}
	    }
	    catch(Exception g43) {
	    	AppUtils.logMessage(3, "EXCEPTION: " + g43.toString(), context);
	        g43.printStackTrace();
	    }
    }
    
     public void updatePaperColor(int color) {
    	 AppUtils.logMessage(3, "STARTING: UpdatePaperColor", context);
 		try {
 			// 300005 is the id passed to createLinearLayout for the form row in onCreateView. If no view
 			// has it, the null dereference is caught and logged.
 			LinearLayout basicLayout = (LinearLayout) this.getActivity().findViewById(300005);
 			// Color codes 0, 1 and 2 give white, black and green; any other code gives yellow.
 			if(color == 0) {
 				//white
 				basicLayout.setBackgroundColor(0xFFFFFFFF); //set background to white
 			}
 			else if(color == 1) {
 				//black
 				basicLayout.setBackgroundColor(0xFF000000); //set background to black
 			}
 			else if(color == 2) {
 				//green
 				basicLayout.setBackgroundColor(0xFF00FF00); //set background to green
 			}
 			else {
 				//unknown color setting
  			basicLayout.setBackgroundColor(0xFFFFFF00); //set background to yellow
 			}

 		}
 		catch(Exception pcs) {
				AppUtils.logMessage(3, "EXCEPTION.UpdatePaperColor: " + pcs.toString(), context);
				pcs.printStackTrace();
 		}
 	} 

    /**
     * Forwards the two page indexes unchanged to formView.switchToPage; a missing formView or an
     * exception there is only logged.
     */
    public void switchFromFormMenu(String xPageIndex, String yPageIndex) {
    	try{
			formView.switchToPage(xPageIndex,yPageIndex);
		} catch (Exception df){
			AppUtils.logMessage(3, "EXCEPTION.SVSSwitchFromFormMenu: " + df.toString(), context);
			df.printStackTrace();
		}
		
	}
     
     /**
      * Returns 0, the initial value, when formView is null or its call throws.
      */
     public int getPageCount() {
     	int result = 0;

     	try{
     		result = formView.getPageCount();	
     	} catch (Exception df){
 			AppUtils.logMessage(3, "EXCEPTION: " + df.toString(), context);
 			df.printStackTrace();
 			
 		}
    	return result;
    }
    /**
     * Freehand strokes on the current drawable page; 0 when formView is missing or throws.
     */
    public int getStrokeCount() {
    	int result = 0;
    	try{
    		result = formView.getStrokeCount();
    	} catch (Exception df){
    		AppUtils.logMessage(3, "EXCEPTION: " + df.toString(), context);
    		df.printStackTrace();
    	}
    	return result;
    }
    /**
     * Delegates to formView and logs any exception; finishPage below follows the same pattern.
     */
    public void undoLastStroke() {
    	try{
    		formView.undoLastStroke();
    	} catch (Exception df){
    		AppUtils.logMessage(3, "EXCEPTION: " + df.toString(), context);
    		df.printStackTrace();
    	}
    }
    public void finishPage() {
    	try{
    	   	formView.finishPage();	
    	} catch (Exception df){
 			AppUtils.logMessage(3, "EXCEPTION: " + df.toString(), context);
 			df.printStackTrace();
 		}
    }
    /**
     * Logs a start marker before delegating, so the marker appears even when formView is null.
     */
    public void finishNavigationRedraw() {
    	og_finishRedrawLog();
    	try{
    	formView.finishRedraw();	
    	} catch (Exception df){
			AppUtils.logMessage(3, "EXCEPTION: " + df.toString(), context);
			df.printStackTrace();
			
		}
    }

    /**
     * Runs after onCreateView, which creates formView; returnFromRight is called first, and if it
     * throws, formView.initialize is skipped and only the exception is logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUtils.logMessage(3, "STARTING: WSVSNew onActivityCreated", context);
    	try {
    		((Default)this.getActivity()).returnFromRight("[WSVSNEW_RETURN_FROM_RIGHT]");
    		formView.initialize(context);  
    	} catch (Exception oac){
    		AppUtils.logMessage(3, "EXCEPTION.wsvsnew.onactivitycreated: " + oac.toString(), context);
			oac.printStackTrace();
    	}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Uses the application context for every view created here, and keeps it for logging in
    	// the other methods.
    	context = this.getActivity().getApplicationContext();
    	
    	View rootView;
    		try {
    			//get device display size
    	    	Display display = this.getActivity().getWindowManager().getDefaultDisplay(); 
    	    	screenWidth = display.getWidth();
    	    	screenHeight = display.getHeight();


    			 // l is the vertical outer box of formWidth by formHeight; j, the same-sized row
    			 // inside it, gets id 300005, the view whose background updatePaperColor changes.
    			 LinearLayout l = AppUtils.createLinearLayout(context,"vert",Math.round(formWidth),Math.round(formHeight),Gravity.CENTER,-1,0);

    			 LinearLayout j = AppUtils.createLinearLayout(context,"hor",Math.round(formWidth),Math.round(formHeight),Gravity.TOP | Gravity.CENTER_HORIZONTAL,-1,300005);

    			// A non-numeric page index is reset to "0" before parsing.
    			if(!AppUtils.isNumeric(((Default)this.getActivity()).appState.pageIndex)) {
    				AppUtils.logMessage(2, "planned exception expected number: xpageindex: " + ((Default)this.getActivity()).appState.pageIndex, context);
    				((Default)this.getActivity()).appState.pageIndex = "0";
				}
    			//throws if the page index is still not a number
    			Integer.parseInt(((Default)this.getActivity()).appState.pageIndex); 
    			
    			((Default)this.getActivity()).appState.formDisplayHeight = previewHeight;
    			  // computePageScale runs after formDisplayHeight has been set to previewHeight,
    			  // and its result is the margin used on each side of the form in the unzoomed
    			  // layout.
    			  float horizontalFiller = AppUtils.computePageScale(context,((Default)this.getActivity()).appState,screenWidth,previewHeight);

   				// With both scales at 1 the form is centred between two fillers; for example a
   				// 1280 wide screen with horizontalFiller 140 gives a form box 1000 wide,
   				// Math.round(1280 - 280).
   				if(((Default)this.getActivity()).appState.widthScale == 1 && ((Default)this.getActivity()).appState.heightScale == 1) {
   					//regular
   					AppUtils.logMessage(3, "wsvs.regular, margin: " + horizontalFiller, context);

   					//add filler
   					j.addView(AppUtils.createLinearLayout(context,"vert", (int)horizontalFiller,-1,Gravity.CENTER,-1,0));
   			
   					LinearLayout k = AppUtils.createLinearLayout(context,"vert", 
   							Math.round(screenWidth - (horizontalFiller * 2)),
   							Math.round(((Default)this.getActivity()).appState.formDisplayHeight),Gravity.CENTER,-1,0);
   					
					AppUtils.logMessage(3, "THREADSTART_WSVS_NEWVFN", context);
					if(((Default)this.getActivity()) == null) {
    	   	     		AppUtils.logMessage(3, "THREADSTART ACTIVITY GONE", context);
    	   	     	}
    	   	     	else
    	   	     	{
    	   	     		AppUtils.logMessage(3, "THREADSTART ACTIVITY THERE", context);
    	   	     	}
    	   	     	     	   	  		
    	   	    // In this layout the FormView gets the full screen size plus the form box width,
    	   	    // computed the same way as the width of k but without rounding.
    	   	    formView = new FormView(this.getActivity(),((Default)this.getActivity()).studyResources,((Default)this.getActivity()).appState,
    	   	    		this.screenWidth,
    	   	    		this.screenHeight,
    	   	    		this.screenWidth - (horizontalFiller * 2),
    	   	    		((Default)this.getActivity()).mycolors);

    	   	    // here's where we set a listener 
    	   	 FormProgressListener myListener = new FormProgressListener(this);

    	   		// The listener routes each value the FormView reports into handleProgress.
    	   		formView.setOnUserActionListener(myListener);
    	   	    k.addView(formView); 
    	   	     
    				j.addView(k);
    				j.addView(AppUtils.createLinearLayout(context,"vert", (int)horizontalFiller,-1,Gravity.CENTER,-1,0));



   				} else {
   					//zoomed in or out
   					
   				LinearLayout k = AppUtils.createLinearLayout(context,"vert", 
    	   	    		  Math.round(previewWidth),
    	   	    		  Math.round(previewHeight),Gravity.CENTER,0,0);
    	   	    		
    	   	    // When either scale differs from 1 there are no fillers; the form box and the
    	   	    // FormView take the preview size, and the FormView is given formWidth as its form
    	   	    // width.
    	   	    formView = new FormView(this.getActivity(),((Default)this.getActivity()).studyResources,((Default)this.getActivity()).appState,
    	   	    		previewWidth,
    	   	    		previewHeight,
    	   	    		this.formWidth,
    	   	    		((Default)this.getActivity()).mycolors);

    	   	 	FormProgressListener myListener = new FormProgressListener(this);

    	   	    formView.setOnUserActionListener(myListener);
    	   	    k.addView(formView); 
    	   	    	
    				j.addView(k);
   				}

    			l.addView(j);

    	  		// Each branch below returns its own root, so rootView is assigned only in the
    	  		// catch.
    	  		ScrollView sv2 = null;
    	  		HorizontalScrollView sv1;
    			// Multi-column pages nest a HorizontalScrollView inside a ScrollView to scroll
    			// both ways. Single-column pages scroll only vertically. A drawable page, whose
    			// strokes must not scroll it, sits in a plain LinearLayout.
    			if(!AppUtils.isSurveyPageDrawable(context,((Default)this.getActivity()).appState)){
    				if(((Default)this.getActivity()).appState.widthScale > 1){
	    				sv1 = new HorizontalScrollView(context);
	    				sv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	        					LinearLayout.LayoutParams.MATCH_PARENT));
	    				sv1.addView(l);
		    				
		    			sv2 = new ScrollView(context);
						sv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
						sv2.addView(sv1);
						return sv2;
   				}
	    				else {
	    				//always vertical
		    				sv2 = new ScrollView(context);
	    					sv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	    						LinearLayout.LayoutParams.MATCH_PARENT));
	    					sv2.addView(l);
	    					return sv2;
    					
    				}} else {
    					LinearLayout v = new LinearLayout(context);
    					v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    	            			LinearLayout.LayoutParams.MATCH_PARENT));
    					v.addView(l);
    					return v;
    				
    			}
    			

    	  	} catch(Exception vsdr){
    	  		// Any failure while building, such as a page index that still fails to parse,
    	  		// yields an empty LinearLayout; formView may then be null, which the delegating
    	  		// methods handle by logging.
    	  		AppUtils.logMessage(3, "EXCEPTION.wsvsnew.oncreateview: " + vsdr.toString(), context);
    				vsdr.printStackTrace();
    				rootView = new LinearLayout(context);
    	  	}
    	  		
    		return rootView;
    }

    private void og_finishRedrawLog() {
    	AppUtils.logMessage(3, "STARTING: WSVS_Default_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher", context);
    }

}//end SvsFormFragment class
