/*
 * Builds the activity's header bar in code and handles the actions its buttons start. The header
 * holds left buttons, then a title or header image, then a survey-controls row (erase, undo,
 * playback with a seek bar, record) that appears only in a kiosk survey view, then right-aligned
 * buttons. Static fields set by newInstance carry the width, title, labels and enabled flag into
 * onCreateView, so newInstance must run first. A click reaches onButtonHit, which stores the
 * button id and starts a thread whose run posts a message to mHandler. The exit paths end in
 * leaveHeavyMode, which turns runCommand into modes on the activity's shared appState.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Acts as its own seek-bar listener and as the Runnable that onButtonHit starts on a new thread.
 * The fragment assumes its host activity is a Default, since every method casts getActivity() to
 * it.
 */
public class HeaderFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, Runnable {

    /**
     * One player is shared by all instances because the field is static. killMediaPlayer stops it,
     * releases it and sets it to null.
     */
    static MediaPlayer mp = null;
	/**
	 * Written only by newInstance and used as the header layout's width, so the most recent
	 * newInstance call sets it for every instance.
	 */
	private static int headerWidth = 0;
	Context c;
	private int screenWidth, screenHeight;
	/**
	 * Both are pipe-separated label lists. onCreateView may replace leftButtonLabels with a single
	 * localized leave-kiosk label, and because the field is static, that replacement carries over
	 * to later headers.
	 */
	static String leftButtonLabels, rightButtonLabels;
	private static String titleText, headerEnabled;
	/**
	 * Holds the id of the last button hit. The record button's id, 300010, is the one id that does
	 * not dim the screen.
	 */
	int lastButtonId = 0;
    /**
     * Holds a numeric command string. leaveHeavyMode treats any non-numeric value, including the
     * initial empty string, as 101. The value 103 is the kiosk-exit command.
     */
    private String runCommand = "";
	/**
	 * Set to the button id minus 200, so the first left button (id 200) gets index 0 and id 202
	 * gets index 2.
	 */
	int buttonIndex = 0;
	/**
	 * Set in onCreateView when leaving kiosk mode needs a password.
	 * continueToExitFromDataIsSavedPrompt reads it to choose command 103.
	 */
	boolean kioskCanExit = false;

    /* seek-bar mp3 */
    double timeElapsed = 0, finalTime = 0;
    /**
     * Holds the seek bar's last progress in milliseconds. It is applied to the player only when
     * the user lifts their finger.
     */
    private double seekDelta = 0;
    /**
     * Both handlers are created with no Looper argument, so they bind to the thread that
     * constructs the fragment. myHandler schedules UpdateSongTime after playback starts.
     */
    Handler myHandler = new Handler();
    /**
     * Receives the empty message that run() sends after each button hit.
     */
    private Handler mHandler = new ButtonHandler(this);
    private Runnable UpdateSongTime = new SeekBarUpdater(this);
    /* end -- seekbar mp3 */

    static HeaderFragment newInstance(int width, String title, String right, String left, String enabled) {
    	// These are static assignments, so each call overwrites the values that every instance
    	// reads later in onCreateView. A null enabled or label argument makes onCreateView throw
    	// when it calls equals or length on it.
    	headerWidth = width;
    	titleText = title;
    	rightButtonLabels = right;
    	leftButtonLabels = left;
        headerEnabled = enabled;
        HeaderFragment f = new HeaderFragment();
        return f;
    }
    
    /**
     * Starts the host activity's refresh thread once the activity exists. The cast means the host
     * must be a Default.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Default)getActivity()).startRefreshThread();
    }

    /**
     * Builds the whole header tree from scratch on every call and returns the outer horizontal
     * layout. The layout is left empty when the header is disabled.
     */
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The application context, not the activity, is used to create every view and to call
    	// every AppUtils function in this fragment.
    	c = getActivity().getApplicationContext();
	    Display display = getActivity().getWindowManager().getDefaultDisplay();

	    // The screen size sets the left buttons' minimum width (one third of the width), the
	    // header image row width and the seek bar width.
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
    	LinearLayout localLayout = null, row1 = null, row2 = null, row3 = null;
    	LayoutParams scaledLayout = null;
        LinearLayout newLayout = null;
    	
    	localLayout = new LinearLayout(c);
    	localLayout.setId(300004); 
    	
    	if(((Default)getActivity()).appState.portrait){
    		localLayout.setOrientation(LinearLayout.HORIZONTAL);
    	}else{
    		localLayout.setOrientation(LinearLayout.HORIZONTAL);	
    	}
			// The header is filled only when headerEnabled is anything other than "1". For "1", an
			// empty layout is returned.
			if(!headerEnabled.equals("1")){
				localLayout.setGravity(Gravity.TOP | Gravity.LEFT);			
		    	int headerHeight = AppUtils.percentOf(screenHeight, 10);
		    	// Buttons take 95 percent of the header height with integer division. For example,
		    	// an 80-pixel header gives 76-pixel buttons.
		    	int buttonHeight = (headerHeight * 95) / 100;
                /*
                * Setting the height of the header and buttons according to selected row height.*/
		    	int selectRowHeight = 0;
		    	// A selected row taller than 30 overrides the screen-based sizes: the header
		    	// becomes 125 percent of the row, the buttons match the row, and the difference
		    	// becomes padding. For example, a row of 40 gives a header of 50, buttons of 40
		    	// and padding of 10. Otherwise the padding is 10.
		    	if(((Default)getActivity()).appState.selectedRow > 30) {
		    		headerHeight = (((Default)getActivity()).appState.selectedRow * 125) / 100;
		    		buttonHeight = ((Default)getActivity()).appState.selectedRow;
		    		selectRowHeight = headerHeight - buttonHeight;
		    	} else {
		    		selectRowHeight += 10;
		    	}
                boolean kioskOk = false;
                String csState = "";
                // The kiosk controls and password exit apply only when modeRight is "SVSNEW".
                if (((Default) getActivity()).appState.modeRight.equals("SVSNEW")) {
                    // csState is read only in this view. A value of "1" hides the erase, undo and
                    // record buttons, and it decides access when the form-access hook returns 75.
                    csState = AppUtils.getCurrentSurveyStatus(c, ((Default) getActivity()).appState, "");
                    kioskOk = true;
                }

                kioskCanExit = false;
                if (kioskOk) {
                    // there's a need for password prior to leavekiosk
                    String kcode = AppUtils.getStudyVisitField(c, ((Default) getActivity()).appState, ((Default) getActivity()).appState.studyVisitId, "passwordprotected");
                    String ks = AppUtils.getVisitValue(c, ((Default) getActivity()).appState, ((Default) getActivity()).appState.subjectVisitId, "status");
                    if (kcode.equals("1") && (!ks.equals("1"))) {
                        leftButtonLabels = AppUtils.localizeLabel(c, ((Default) getActivity()).appState, "Leave Kiosk Mode", 0, "", false);
                        kioskCanExit = true;
                    }
                }

                // Access is denied when the hook returns 0. When it returns 75, access is granted
                // only if csState is "1". Any other value grants access. Outside the kiosk view,
                // access stays false.
                boolean kioskIsAccessible = false;
                if (kioskOk) {
                    kioskIsAccessible = true;
                    int kcode = AppUtils.hookForFormAccess(c, ((Default)getActivity()).appState);
                    if (kcode == 0) {
                        kioskIsAccessible = false;
                    }
                    else if (kcode == 75) {
                        if (!csState.equals("1")){
                            kioskIsAccessible = false;
                        }
                    }
                }

                // Width comes from newInstance, and height comes from the screen or the
                // selected-row rule above.
                localLayout.setLayoutParams(new LayoutParams(headerWidth, headerHeight));
		        if(((Default)getActivity()).appState != null)
		    		localLayout.setBackgroundColor(((Default)getActivity()).appState.headerBackgroundColor);
			    else
			    	localLayout.setBackgroundColor(Color.rgb(128, 128, 128));
		    	// Left buttons and title.
		    	row1 = new LinearLayout(c);
		    	scaledLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight);
		    	row1.setLayoutParams(scaledLayout);
                row1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // The leading gap is half the padding in each direction. For example, padding 10
                // gives a 5 by 5 spacer.
                View paddingLayout = AppUtils.createSizedLayout(c, selectRowHeight/2, selectRowHeight/2);
                row1.addView(paddingLayout);
		    	String[] leftButtonList = null;
		    	int leftButtonWidth = 0;
		    	// button ids continue from the left buttons into the right buttons
		    	int lbIndex = 200;
		    	// An empty label string adds no left buttons. The pipe is escaped because split
		    	// takes a regular expression.
		    	if(leftButtonLabels.length() > 0){
		    		leftButtonList = leftButtonLabels.split("\\|");
		    		for(String leftButtonName:leftButtonList){
                        //layout
                        newLayout = AppUtils.createLinearLayout(c, "hor", 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
						// Each left button sits in a container at least one third of the screen
						// wide.
						newLayout.setMinimumWidth(screenWidth/3);
                        // button
                        Button newButton = AppUtils.createStyledButton(c, ((Default)getActivity()).appState, 0, buttonHeight, lbIndex, leftButtonName, false, false, false);
                        //button listener
						newButton.setOnClickListener(new ButtonClickListener(this));
						// A button whose label contains a close word or the study's closeLabel is
						// hidden when the study property hideclose is "1". The button still
						// occupies its container.
						if (leftButtonName.contains("Close") || leftButtonName.contains("Fermer") || leftButtonName.contains(((Default)getActivity()).appState.closeLabel)) {
							String hideClose = AppUtils.getStudyProperty(c, ((Default)getActivity()).appState, "hideclose", "YHeader.onCreateView", false);
							AppUtils.logMessage(3, "testing for hideclose: " + hideClose, c);
							if (hideClose.equals("1")) {
								newButton.setVisibility(View.GONE);
							}
						}
						newButton.setOnClickListener(new ButtonClickListener(this));
						newLayout.addView(newButton);
						row1.addView(newLayout);
						// measure(0, 0) asks for the unconstrained size. leftButtonWidth is
						// overwritten on each pass, so it ends as the width of the last left
						// button, or 0 when there are none.
						newLayout.measure(0, 0);
						leftButtonWidth = newLayout.getMeasuredWidth();
						AppUtils.logMessage(3, "leftbuttonswidth: " + leftButtonWidth, c);
						lbIndex++;
		    		}
		    	}
		    	// A study image replaces the title only when the matching resource exists and
		    	// modeTop selects it: the schedule image for VISITSCHEDULE and the visit image for
		    	// SVSNEW.
		    	boolean showHeaderText = true;
	    		if(((Default)getActivity()).studyResources.containsKey("scheduleHeaderImage.png") && (((Default)getActivity()).appState.modeTop.equals("VISITSCHEDULE")) ) {
	    			AppUtils.logMessage(3,  "bitmap draw scheduleHeaderImage", c);
	    			showHeaderText = false;
	    		} else if(((Default)getActivity()).studyResources.containsKey("visitHeaderImage.png") && (((Default)getActivity()).appState.modeTop.equals("SVSNEW")) ) {
	    			AppUtils.logMessage(3,  "bitmap draw visitHeaderImage", c);
	    			showHeaderText = false;
	    		}
	    		if (showHeaderText) {
					// render headertext here.
                    // Header Title
                    row2 = AppUtils.createLinearLayout(c, "hor", 0, headerHeight, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0);
					Button headerText;
					// Titles longer than 25 characters pass false in createStyledButton's eighth
					// argument, and shorter titles pass true.
					if(titleText.length() > 25){
						headerText = AppUtils.createStyledButton(c, null, 0, 0, 0, titleText, false, false, false);
					} else {
						headerText = AppUtils.createStyledButton(c, null, 0, 0, 0, titleText, false, true, false);
					}
					// Removing the button background makes the title read as plain white text on
					// the header color.
					headerText.setBackgroundDrawable(null);
					headerText.setTextColor(Color.WHITE);
					headerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		    	
					// Landscape mode adds a 25-pixel gap between the left buttons and the title.
					if (!((Default)getActivity()).appState.portrait) {
						paddingLayout = AppUtils.createSizedLayout(c, 25, 25);
						row1.addView(paddingLayout);
					} 
		    		
					row2.addView(headerText);
					row1.addView(row2);
	    		} else {
	    			// Header Image
	    			try {
	    				// Picks the same bitmap the check above found, based on modeTop. The other
	    				// branch yields null, but it cannot be reached because showHeaderText was
	    				// cleared only for these two modes.
	    				Bitmap headerImage = ((Default)getActivity()).appState.modeTop.equals("VISITSCHEDULE")
	    						? (Bitmap) ((Default)getActivity()).studyResources.get("scheduleHeaderImage.png")
	    						: ((Default)getActivity()).appState.modeTop.equals("SVSNEW")
	    						? (Bitmap) ((Default)getActivity()).studyResources.get("visitHeaderImage.png") : null;
	    				// The image row takes the screen width minus twice the last left button's
	    				// width. For example, a 1280 screen with a 300 button leaves 680. Any
	    				// exception is logged, and the header then shows neither title nor image.
	    				row2 = AppUtils.createLinearLayout(c, "hor", screenWidth - leftButtonWidth * 2, headerHeight, Gravity.CENTER, 0, 0);
	    				// The image is drawn as a square with sides equal to the header height.
	    				LinearLayout imageLayout = AppUtils.createLinearLayout(c, "vert", headerHeight, headerHeight, Gravity.CENTER, 0, 0);
	    				ImageView headerImageView = new ImageView(c);
	    				headerImageView.setLayoutParams(new LinearLayout.LayoutParams(headerHeight, headerHeight));
	    				headerImageView.setBackground(new BitmapDrawable(c.getResources(), headerImage));
	    				imageLayout.addView(headerImageView);
	    				row2.addView(imageLayout);
	    				row1.addView(row2);
	    			} catch (Exception e) {
	    				AppUtils.logMessage(3, "EXCEPTION.bitmapload from xmlfsr", c);
	    			}
	    		}
				localLayout.addView(row1);
		    	/**********************************************/
		    	/*********Audio Options Layout*****************/
		    	/**********************************************/
                // If kiosk show the audio recording too. if not, just normal title
                row3 = AppUtils.createLinearLayout(c, "hor", -1, 0, 5, 0, 0 );
		    	// Survey controls appear only in the kiosk survey view when form access was
		    	// granted. Otherwise row3 holds only the right buttons.
		    	if(kioskOk && kioskIsAccessible) {
		    		
                    // DELETE BUTTON
                    if((AppUtils.isSurveyPageDrawable(c, ((Default)getActivity()).appState)) && (!csState.equals("1"))) {
                        newLayout = AppUtils.createLinearLayout(c, "vert", 120, 70, Gravity.CENTER, 0, 0);
                        paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
                        newLayout.addView(paddingLayout);
                        Button eraseButton = AppUtils.createStyledButton(c, null, 120, 60, 300013, "",true,true,true);
                        eraseButton.setOnClickListener(new ButtonClickListener(this));
                        if(((Default)getActivity()).appState.isBusy){
                            eraseButton.setBackgroundResource(R.drawable.header_erase_invert);
                        } else {
                            eraseButton.setBackgroundResource(R.drawable.header_erase);
                        }
                        newLayout.addView(eraseButton);
                        row3.addView(newLayout);
                        paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
                        row3.addView(paddingLayout);
                    /* Undo Button */
                        newLayout = AppUtils.createLinearLayout(c, "vert", 120, 70, Gravity.CENTER, 0, 0);
                        paddingLayout = AppUtils.createSizedLayout(c, 10, 10);
                        newLayout.addView(paddingLayout);
                        // Undo uses id 300012, and clicks go through the shared click listener
                        // like the other buttons.
                        Button undoButton = AppUtils.createStyledButton(c, null, 120, 60, 300012, "", true, true, true);
			    		undoButton.setOnClickListener(new ButtonClickListener(this));
			    		undoButton.setBackgroundResource(R.drawable.header_undo);
			    		newLayout.addView(undoButton);
			    		row3.addView(newLayout);
			    		paddingLayout = AppUtils.createSizedLayout(c, 10, 10);
			    		row3.addView(paddingLayout);
		    		}
		    		// The playback, seek and record controls exist only when audio is recorded for
		    		// this state.
		    		if (AppUtils.isAudioRecorded(c, ((Default)getActivity()).appState)) {
			    		/* Play Button */
			    		if(AppUtils.isNumeric("1") && Integer.parseInt("1") > 0){
				    		// The playback button, id 300011, is left out while recording is in
				    		// progress.
				    		if(!((Default)getActivity()).recording){
                                // audio playback
					    		newLayout = AppUtils.createLinearLayout(c, "vert", 120, 70, Gravity.CENTER, 0, 0);
					    		paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
					    		newLayout.addView(paddingLayout);
					    		Button playButton = AppUtils.createStyledButton(c, null, 120, 60, 300011, "", true, true, true);
					    		playButton.setOnClickListener(new ButtonClickListener(this));
					    		playButton.setBackgroundResource(R.drawable.audiorecord_playback);
					    		newLayout.addView(playButton);
					    		row3.addView(newLayout);
					    		paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
					    		row3.addView(paddingLayout);
				    		}
				    	// Seek Time
				    		if(!((Default)getActivity()).recording) {
                                // The seek container, id 300016, starts hidden. playAudioFile
                                // finds it by id and makes it visible.
                                newLayout = AppUtils.createLinearLayout(c, "vert", AppUtils.percentOf(screenWidth, 5), 70, Gravity.CENTER, 0, 300016);
                                paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
                                newLayout.addView(paddingLayout);
                                newLayout.setVisibility(View.GONE);

                                /** Seek Time Bar **/
                                LinearLayout newLayout2 = AppUtils.createLinearLayout(c, "vert", AppUtils.percentOf(screenWidth, 5), 0, Gravity.CENTER, 0, 0);
					    		SeekBar seekBar = new SeekBar(c);

					    		seekBar.setOnSeekBarChangeListener(this);
							
					    		// playAudioFile looks up the seek bar by id 300015 to set its
					    		// maximum and progress, and this fragment receives its change
					    		// events.
					    		seekBar.setId(300015);
					    		newLayout2.addView(seekBar);
					    		newLayout.addView(newLayout2);
					    		row3.addView(newLayout);
					    		paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
					    		row3.addView(paddingLayout);
				    		}
				    	}
			    		
			    		// The record button, id 300010, is the view that updateAudioIcon changes
			    		// later. Its first icon matches the activity's recording flag.
			    		if(!csState.equals("1")) {
					    	/* Record Button */
                            newLayout = AppUtils.createLinearLayout(c, "vert", 480, 70, Gravity.CENTER, 0, 0);
						    paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
						    newLayout.addView(paddingLayout);
						    Button rButton;
						    if(((Default)getActivity()).recording){
							    rButton = AppUtils.createStyledButton(c, null, 480, 60, 300010, "", true, true, true);
                                rButton.setOnClickListener(new ButtonClickListener(this));
                                rButton.setBackgroundResource(R.drawable.audiorecord_alert_on);
                                newLayout.addView(rButton);
						    } else {
								rButton = AppUtils.createStyledButton(c, null, 480, 60, 300010, "", true, true, true);
						    	rButton.setBackgroundResource(R.drawable.audiorecord_alert_off);
                                rButton.setOnClickListener(new ButtonClickListener(this));
                                newLayout.addView(rButton);
						    }
                            row3.addView(newLayout);
                            paddingLayout = AppUtils.createSizedLayout(c, 5, 5);
                            row3.addView(paddingLayout);
			    		}
		    		}
		    	}
		    	/**********************************************/
		    	/***********Audio Options Layout Ends**********/
		    	/**********************************************/
		    	
		    	if(rightButtonLabels.length() > 0){
		    		// Right button ids continue from the left ones. For example, two left buttons
		    		// use 200 and 201, so the right buttons start at 202. Each right button is
		    		// followed by a spacer of half the padding.
		    		LinearLayout scaledLayout1 = AppUtils.createLinearLayout(c, "vert", 0, 0, 5, 0, 0);
		    		LinearLayout rightButtonRow = AppUtils.createLinearLayout(c, "hor", 0, headerHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0);
		    		for(String rightButtonName:rightButtonLabels.split("\\|")) {
		    			newLayout = new LinearLayout(c);
		    			Button newButton = AppUtils.createStyledButton(c, ((Default)getActivity()).appState, 0, buttonHeight, lbIndex, rightButtonName, false, false, false);
		    			newButton.setOnClickListener(new ButtonClickListener(this));
		    			newLayout.addView(newButton);
		    			rightButtonRow.addView(newLayout);
		    			paddingLayout = AppUtils.createSizedLayout(c, selectRowHeight/2, selectRowHeight/2);
		    			rightButtonRow.addView(paddingLayout);
		    			lbIndex++;
		    		}
		    		scaledLayout1.addView(rightButtonRow);
		    		row3.addView(scaledLayout1);
		    		/**********************************************/
		    		/**********************Buttons ends************/
		    		/**********************************************/
		    	}
		    	// row3 is added even when it holds no controls or buttons.
		    	localLayout.addView(row3);
	    	} 	
	    	return localLayout;
    	}


	
	/**********************************************/
	/*****************Button Click*****************/
	/**********************************************/
    
    final void continueToExitFromDataIsSavedPrompt() {
        // When an aborted new subject exists, it is discarded and all three modes return to the
        // subject list, with the left panel hidden for a logged-in user. Otherwise the header
        // proceeds to leave via leaveHeavyMode.
        AppUtils.logMessage(3, "STARTING: ContinueToExitFromDataIsSavedPrompt", c);
        try {
            // still here, pass confirmed.
        	if (AppUtils.hasAbortedNewSubject(c, ((Default)getActivity()).appState)) {
    			AppUtils.logMessage(3,  "yheader.OnReadyListenerForKeyboardYesNo.discard aborted new subject", c);
        		AppUtils.discardAbortedNewSubject(c, ((Default)getActivity()).appState);
    			((Default)getActivity()).appState.modeLeft = "SUBJECTLIST";
    			if(((Default)getActivity()).appState.loggedIn) {
    				((Default)getActivity()).appState.modeLeft = "HIDELEFT";
    			}
    			((Default)getActivity()).appState.modeTop = "SUBJECTLIST";
    			((Default)getActivity()).appState.modeRight = "SUBJECTLIST";
    			((Default)getActivity()).showProgressThenStart(false);
    			// Returning here keeps leaveHeavyMode from running after the subject-list restart.
    			return;
        	}
			AppUtils.logMessage(3, "yheader.OnReadyListenerForKeyboardYesNo.pass ok", c);
        	AppUtils.logMessage(2, "pass ok", c);
            // Without a kiosk exit, runCommand keeps whatever value it already had, and
            // leaveHeavyMode interprets that value.
            if (kioskCanExit) {
                runCommand = String.valueOf(103);
            }
            leaveHeavyMode("", "OnReadyListenerForKeyboardYesNo");
		} catch (Exception e) {
			 AppUtils.logMessage(3, "EXCEPTION170816a: " + e.toString(), c);
			 e.printStackTrace();
		}
    }

    /**
     * Chooses the new-subject fork for subjectId, then continues with it. A listed subject that
     * has no visit yet is completed as it is (the fork is its id). Anything else, including the
     * empty id the "New" button leaves, forks to a brand-new subject (""). A subject whose start
     * cannot be checked counts as started.
     */
    public void addNewSubjectForkDecider(String subjectId) {
        AppUtils.logMessage(3, "STARTING AddNewSubjectForkDecider, subjectid: " + subjectId, c);
        try {
            String fork = "";
            // An empty id short-circuits the check. The started check reads appState rather than
            // subjectId. Any exception here is logged, and the continuation is then skipped.
            if (subjectId.length() > 0 && !AppUtils.XHasThisPatientBeenStarted(c, ((Default) getActivity()).appState, "AddNewSubjectForkDecider")) {
                fork = subjectId;
            }
            addNewSubjectForkDeciderContinue(fork);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
            e.printStackTrace();
        }
    }

    public void addNewSubjectForkDeciderContinue(String fork) {
        AppUtils.logMessage(3, "STARTING AddNewSubjectForkDeciderContinue", c);
        try {
            // The steps run in this order so the subject exists before its visits are loaded and
            // the activity opens the add-new visit. When the fork is unsupported, the user sees
            // the message and the app exits.
            if (AppUtils.isNewSubjectForkSupported(c, ((Default) getActivity()).appState)) {
                ((Default) getActivity()).appState.newSubjectFork = fork;
                AppUtils.XCreateSubject(c, ((Default) getActivity()).appState, fork);
                AppUtils.XLoadSubjectVisitsX(c, ((Default) getActivity()).appState);
                ((Default) getActivity()).headerPlumbingToAutoLoadAddNewVisit("AddNewSubjectForkDeciderContinue");
            } else {
                Toast.makeText(c, "Sorry! For now android still requires custom add-new-subject visit/form", Toast.LENGTH_LONG).show();
                Toast.makeText(c, "Sorry! For now android still requires custom add-new-subject visit/form", Toast.LENGTH_LONG).show();
                Toast.makeText(c, "Sorry! For now android still requires custom add-new-subject visit/form", Toast.LENGTH_LONG).show();
                ((Default) getActivity()).properExit();
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
            e.printStackTrace();
        }
    }
    
    /**
     * Entering through onButtonHit with id 200 and autohit true lets the signal pass even when the
     * screen is dimmed.
     */
    public void sendSignalForSaveClose(String commandString, String whoami) {
        AppUtils.logMessage(3, "YHeader.SendSignalForSaveClose.whoami: " + whoami, c);
        try {
            if (String.valueOf(103).equals(commandString)) {
                AppUtils.logMessage(3, "YHeader.SendSignalForSaveClose has received a saveclose with kiosk exit flag", c);
            }
			 runCommand = commandString;
			 // runCommand is stored before parsing, so a non-numeric command stays in runCommand
			 // for leaveHeavyMode, while parseInt throws and the exception is logged.
			 onButtonHit(200, Integer.parseInt(runCommand), "sendsignalforsaveclose." + whoami, true);
		} catch (Exception e) {
			 AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
			 e.printStackTrace();
		}
    }
    
	/**
	 * Asks the activity to do the opposite of its current recording flag. On failure the flag is
	 * cleared and the user is told. Either way the icon is then redrawn from the flag.
	 */
	final void toggleAudioRecording() {
        AppUtils.logMessage(3, "STARTING: AudioController, default.recording: " + String.valueOf(((Default) getActivity()).recording), c);
        try {
        	if (((Default) getActivity()).recording) {
                if (!((Default) getActivity()).recordAction(false)) {
                	((Default) getActivity()).recording = false;
                	Toast.makeText(c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                }
            } else {
                if (!((Default) getActivity()).recordAction(true)) {
                	((Default) getActivity()).recording = false;
                	Toast.makeText(c, "Microphone failure, audio not recording (try again or reboot tablet to fix)", Toast.LENGTH_LONG).show();
                }
            }
        	  updateAudioIcon(false);	
		} catch (Exception e) {
			 AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
			 e.printStackTrace();
		}
    }
	    
	/**
	 * Without kiosk controls the button 300013 does not exist, so the lookup returns null and the
	 * exception is logged.
	 */
	protected void updateEraserIcon() {
        AppUtils.logMessage(3, "STARTING: UpdateEraserIcon", c);
        try {
			Button EraseButton = (Button) getActivity().findViewById(300013);
			if(((Default) getActivity()).appState.isBusy){
			     EraseButton.setBackgroundResource(R.drawable.header_erase_invert);
		    } else {
			     EraseButton.setBackgroundResource(R.drawable.header_erase);
		    }
		} catch (Exception e) {
			 AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
			 e.printStackTrace();
		}
	}
    
    /**
     * Passing true for forced shows the off icon whatever the recording flag says. killMediaPlayer
     * uses this after a failure.
     */
    public void updateAudioIcon(boolean forced){
    	try{
    		Button recordIcon = ((Button) getActivity().findViewById(300010));
    		if(((Default) getActivity()).recording && (!forced)){
    			recordIcon.setBackgroundResource(R.drawable.audiorecord_alert_on);
    		} else {
    			recordIcon.setBackgroundResource(R.drawable.audiorecord_alert_off);
    		}
        } catch (Exception e) {
        	AppUtils.logMessage(2, "planned EXCEPTION: " + e.toString(), c);
        }
    }
    
    
    /**
     * The escape request is cleared before leaving, so the next escape takes the other branch.
     */
    protected void handleEscape() {
        try {
        if (((Default) getActivity()).appState.escapeRequested == 1) {
        	AppUtils.logMessage(3, "escape A", c);
            ((Default) getActivity()).appState.escapeRequested = 0;
			leaveHeavyMode("", "prompttoleaveheavymode");
        } else {
        	// A logged-in user on the subject's add-new (first) visit exits the app. Anyone else
        	// goes through the save-and-leave path.
        	if (((Default) getActivity()).appState.loggedIn && (((Default) getActivity()).appState.subjectVisitId.equals(AppUtils.getAddNewVisitId(c, ((Default) getActivity()).appState)))) {
                ((Default) getActivity()).properExit();
            } else {
            	continueToExitFromDataIsSavedPrompt();
            }
        }
        } catch (Exception e) {
        	AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
        	e.printStackTrace();
        }
    }
    
	
	/**
	 * Every progress change is stored, both user drags and setProgress calls. Nothing seeks until
	 * onStopTrackingTouch.
	 */
	@Override 
	public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
	  try{
		  seekDelta = progress;
	    } catch(Exception e)
	    {
	      AppUtils.logMessage(2, "ok EXCEPTION: " + e.toString(), c);
	      e.printStackTrace();
	    }
	}
	@Override 
	public void onStartTrackingTouch(SeekBar s){
		
	}

	@Override 
	public void onStopTrackingTouch(SeekBar s){ 
	  try{
	    // With no player, the exception is caught and logged at level 2.
	    mp.seekTo((int)seekDelta);
	    } catch(Exception e)
	    {
	      AppUtils.logMessage(2, "ok EXCEPTION: " + e.toString(), c);
	      e.printStackTrace();
	    }
	}
	
	/**
	 * Plays the file whose path is held in appState.serverName. Any previous player is killed
	 * first. prepare() runs synchronously on the calling thread before start, and the seek bar's
	 * maximum is the duration in milliseconds.
	 */
	public void playAudioFile() {
		AppUtils.logMessage(3, "STARTING: PlayAudioFileLoadedInMySettings", c);
		try {
			AppUtils.logMessage(3, "need to play: " + ((Default) getActivity()).appState.serverName, c);
	        String localFilePath = ((Default) getActivity()).appState.serverName;
	        killMediaPlayer();
	        mp = new MediaPlayer();
	        mp.setDataSource(localFilePath);
	        mp.prepare();
	        mp.start();
	        finalTime = mp.getDuration();
	        // Missing seek views throw after start(), so playback continues without the seek bar
	        // or the scheduled updater.
	        SeekBar seekbar = (SeekBar)getActivity().findViewById(300015); 
	        LinearLayout seekLayout = (LinearLayout) getActivity().findViewById(300016);
	        seekLayout.setVisibility(View.VISIBLE);
	        seekbar.setMax((int) finalTime);
	        seekbar.setClickable(true);
	        timeElapsed = mp.getCurrentPosition();
	        seekbar.setProgress((int) timeElapsed);
	        // The first UpdateSongTime run is posted 100 ms after playback starts.
	        myHandler.postDelayed(UpdateSongTime,100);
        } catch (Exception e) {
        	AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
        	e.printStackTrace();
		}
	}
	
		  /**
		   * Runs on the thread that onButtonHit starts. It only sends message 0, so the click is
		   * handled on mHandler's thread rather than this one.
		   */
		  @Override
	 public void run() {
		    mHandler.sendEmptyMessage(0);    
	 }
	 
	 /**
	  * release and the reset to null sit in finally, so they happen even if stop throws. That
	  * exception then reaches the outer catch, which forces the record icon off.
	  */
	 public void killMediaPlayer(){
	     AppUtils.logMessage(3, "STARTING: SafeKillMP", c);
	 	try{
	          if(mp != null){
                  try {
                      mp.stop();
                  } finally {
                      mp.release();
                      mp = null;
                  }
              }
	      } catch(Exception e)
	      {
            updateAudioIcon(true);
	    	AppUtils.logMessage(2, "planned exception killing the mp", c); 
	    }
	 }
	
	    /**
	     * A pending dialogChoice count absorbs hits: 2 swallows the next two. A dimmed screen
	     * blocks user hits but not autohits. Every id except the record button dims the screen
	     * before the handling thread starts.
	     */
	    final void onButtonHit(int i, int lastWhattodo, String whoami, boolean autohit){
	        AppUtils.logMessage(3, "ButtonHit, whoami: " + whoami, c);
	        try{
	        	if(((Default)getActivity()).dialogChoice > 0){
	        		((Default)getActivity()).dialogChoice--;
	        	} else {

	        	if(((Default)getActivity()).screenDimmed && (!autohit)){
	        		AppUtils.logMessage(3, "buttonhit.screen is dim, abort", c);
	        		return;
	        	}
	        	lastButtonId = i;

	        	buttonIndex = i - 200;
	        	if(lastButtonId != 300010){
	        		((Default)getActivity()).dimScreen("buttonhit");
	        	}
	            new Thread(this).start();
	        	}
            } catch (Exception e) {
				AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
				e.printStackTrace();
			}
	    }

        /**
         * hitButton is only logged. The command comes from runCommand.
         */
        private void leaveHeavyMode(String hitButton, String whoami) {
            AppUtils.logMessage(1, "STARTING: LEAVEHEAVYMODE, hitbutton: " + hitButton + ", runcommand: " + runCommand + ", whoami: " + whoami, c);
            try {
                String clickedButton = runCommand;
                // A non-numeric runCommand, including an empty one, falls back to 101, the normal
                // completion.
                if(!AppUtils.isNumeric(clickedButton)) {
                    clickedButton = String.valueOf(101);
                }
                int whattodo = Integer.parseInt(clickedButton);
                AppUtils.logMessage(3, "LeaveHeavyMode.whattodo: " + whattodo, c);
                // Commands 101 and 103 send all three views to the visit schedule with the left
                // panel hidden.
                if(whattodo == 101 || whattodo == 103) {
                    ((Default)getActivity()).appState.modeLeft = "HIDELEFT";
                    if(((Default)getActivity()).appState.portrait) {
                        ((Default) getActivity()).appState.modeLeft = "HIDELEFT";
                    }
                    ((Default)getActivity()).appState.modeTop = "VISITSCHEDULE";
                    ((Default)getActivity()).appState.modeRight = "VISITSCHEDULE";
                }
                // Command 102 asks for printing on submit. Every other command clears postSaveAction.
                if(whattodo == 102) {
                    ((Default)getActivity()).appState.postSaveAction = "XWHATTODO_PRINTONSUBMIT";
                } else {
                    ((Default)getActivity()).appState.postSaveAction = "";
                }
                // Command 103 opens the kiosk save dialog, and every other command opens the
                // normal save dialog. modeDialog is therefore set before showProgressThenBg runs.
                if(whattodo == 103) {
                    ((Default)getActivity()).appState.modeDialog = "SVSSAVEKIOSK";
                } else {
                    //whattodo == 101, normal complete
                    ((Default)getActivity()).appState.modeDialog = "SVSSAVE";
                }
                // Portrait mode always hides the left panel, whatever the command.
                if(((Default)getActivity()).appState.portrait) {
                    ((Default)getActivity()).appState.modeLeft = "HIDELEFT";
                }
                if(((Default)getActivity()).appState.modeDialog.length() > 0) {
                    ((Default)getActivity()).showProgressThenBg(false);
                } else {
                    ((Default)getActivity()).showProgressThenStart(false);
                }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
            e.printStackTrace();
        }
		}
}
