/*
 * Builds, in onCreate, a scrollable list with one row per survey of the current visit, followed by
 * a Close button. Each Open or Mark N/A button gets a view id from a counter starting at 1000, and
 * buttonActions maps that id to an "open|..." or "markna|..." string, which
 * SurveySwitchClickListener later looks up and forwards. Every listener sends its code through
 * callback and then dismisses the dialog, so any choice closes it. title, description and
 * dialogWidth are read only in onCreate and must be set before the dialog is first shown.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lists the surveys of the visit whose subjectvisitid equals survey.subjectVisitId, each with its
 * status and an action column. Choices go to callback as "[SVSSWITCH]|...", "[CANCEL]" or
 * "[VISITNA]".
 */
public class SurveyNavDialog extends Dialog {
	
	private Context context;
	/**
	 * Package-private so the listener classes can call it; it must be non-null before any button
	 * is clicked.
	 */
	SurveyNavCallback callback;
	
	/**
	 * Widths derive from this: the root takes 95% (380 with the default 400), each row 80%, and
	 * the name, status and action cells 30, 30 and 20 percent via AppUtils.percentOf.
	 */
	public int dialogWidth = 400;
	public int dialogHeight = 400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Keys are the boxed btnRef ints given to buttons as view ids, and values are
	 * "open|svsId|vsId" or "markna|svsId|vsId". View.getId also boxes to an Integer, so the
	 * listener's lookup matches.
	 */
	LinkedHashMap buttonActions = new LinkedHashMap();

	public QueryRecord survey;    			    				

	/**
	 * The constructor replaces this with the caller's map; only "pageBackgroundColor" is read, and
	 * a null map throws inside onCreate's try.
	 */
	public LinkedHashMap pageParams = new LinkedHashMap();
	
	
    /**
     * syncsurvey must carry connectionInfo.visits, subjectVisitId and subjectVisitSurveyId, which
     * onCreate uses to select and mark rows.
     */
    public SurveyNavDialog(Context context, String incomingcode, SurveyNavCallback calledBackFrom, QueryRecord syncsurvey, LinkedHashMap parameters) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        callback = calledBackFrom;
        survey = syncsurvey;
        pageParams = parameters;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Any exception is logged. If it happens before setContentView, the dialog shows only a
		// Close button instead of this content.
		try {

			LinearLayout rlout = new LinearLayout(context);
			rlout.setOrientation(LinearLayout.VERTICAL); 
			rlout.setLayoutParams(new LayoutParams(dialogWidth * 95 / 100, LayoutParams.WRAP_CONTENT));
			rlout.setGravity(Gravity.CENTER);
			
			// A page-supplied color takes precedence over survey.dialogBackgroundColor.
			if (pageParams.containsKey("pageBackgroundColor")) {
				rlout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) pageParams.get("pageBackgroundColor")).toString(), 0xffffffff));				
			} else {
				rlout.setBackgroundColor(survey.dialogBackgroundColor);
			}			
			
			// Must come before setContentView, which runs only at the end of the try block.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
											
			rlout.addView(AppUtils.createTitleSection(context,survey, title, dialogWidth, 95,false,false));			
			rlout.addView(AppUtils.createSizedLayout(context, 10, 10));
					
			// An empty description skips the intro row; a null one throws here and drops into the
			// catch, which leaves only a Close button.
			if (description.length() > 0) {				
				LinearLayout ikl = new LinearLayout(context);
		    	ikl.setPadding(10, 5, 10, 5);
		    	ikl.setOrientation(LinearLayout.HORIZONTAL);		    
		    	TextView inline = new TextView(context);			
		    	inline.setGravity( Gravity.LEFT);		    	
		    	inline.setTextColor(Color.BLACK);			
		    	inline.setText(Html.fromHtml("<big>"+description+"</big>"));		    	
		    	ikl.addView(inline);
		    	rlout.addView(ikl);
			}
			
			AppUtils.prepareExportPath(context, false);
	    	// Each registered button takes the current value and then increments it, so ids run
	    	// 1000, 1001, ... in row order and no two buttons share a buttonActions entry.
	    	int btnRef = 1000;
	    	// Set by the first shown row whose status is not "1", whether or not it is the current
	    	// survey. If that row is not the current one, it gets an Open button regardless of
	    	// formbuttonvisible. Rows with status 6 or 7 never touch it.
	    	boolean firstpending = false;
	    	
			// Every visit is scanned, but only the one whose subjectvisitid matches
			// survey.subjectVisitId produces rows. A visit lacking that attribute throws at
			// equals, and the catch then shows the Close-only view.
			for (Map.Entry entry : (Set<Map.Entry>) survey.connectionInfo.visits.entrySet()) {
				DataHolder vmd = (DataHolder) entry.getValue();				
				String subjectvisitId = (String) vmd.visitAttributes.get("subjectvisitid");
				String visitstatus = (String) vmd.visitAttributes.get("status");
						
				if (subjectvisitId.equals(survey.subjectVisitId)) {
					
					// Each entry is one survey of the visit. Its visitAttributes supply the ids
					// and status used below, and rows appear in this map's iteration order.
					for (Map.Entry entry2 : vmd.answersByField.entrySet()) {
						SurveyXmlParser svsLookup = (SurveyXmlParser) entry2.getValue();	
						
						String subjectvisitsurveyid = (String) svsLookup.visitAttributes.get("subjectvisitsurveyid");
						boolean islinear = false;
						
						String required = "";
						// A "required" value of "1" labels the row Required, which also rules out
						// the Mark N/A button further down.
						if (AppUtils.getSvsProperty(context, survey, subjectvisitsurveyid, "required").equals("1")) {
							required = "Required";					
						}						
						
						String visitsurveyid = (String) svsLookup.visitAttributes.get("visitsurveyid");
						
						String bestsurveyname = AppUtils.getBestSurveyName(context, survey, subjectvisitsurveyid, "");
						// islinear marks the row whose id equals survey.subjectVisitSurveyId,
						// which the log calls the currently loaded survey. That row gets a bold name and
						// "Currently Open" instead of an Open button.
						if (subjectvisitsurveyid.equals(survey.subjectVisitSurveyId)) {
							islinear = true;
						}
						
						AppUtils.logMessage(3,"bestsurveyname: " + bestsurveyname + ", itr: " + (String) svsLookup.visitAttributes.get("itr") + ", iscurrentlyloadedsurvey: " + String.valueOf(islinear), context);
						
						String status = (String) svsLookup.visitAttributes.get("status");
						// Only the labels New, Marked N/A, In progress and Complete are matched;
						// any other label gets the UNAVAILABLE color, the same as Marked N/A.
						String statuslabel = AppUtils.statusCodeToLabel(status);
	    				
						int bgc;
						boolean iscompletebutton = false;
						if (statuslabel.equals("New")) {
							bgc = AppUtils.colorFromSwatch(context, "NEW", survey);
							iscompletebutton = true;
						} else if (statuslabel.equals("Marked N/A")) {
							bgc = AppUtils.colorFromSwatch(context, "UNAVAILABLE", survey);
						} else if (statuslabel.equals("In progress")) {
							bgc = AppUtils.colorFromSwatch(context, "INPROGRESS", survey);
							iscompletebutton = true;
						} else if (statuslabel.equals("Complete")) {
							bgc = AppUtils.colorFromSwatch(context, "COMPLETE", survey);	
						} else {
							bgc = AppUtils.colorFromSwatch(context, "UNAVAILABLE", survey);
						}
	    				
	    				// Mark N/A is kept only for New or In progress surveys that are not
	    				// required and whose completion percent is exactly 100. Example: an
	    				// optional In progress survey at 100 keeps it, the same survey at 99 loses
	    				// it, and a required one always loses it.
	    				if (iscompletebutton) {
	    					if (required.equals("Required")) {
	    						iscompletebutton = false;
	    					} else {
	    						if (AppUtils.getVisitCompletionPercent(context, survey) != 100) {
	    							iscompletebutton = false;
	    						}
	    					}	    					
	    				}
	    				
	    				AppUtils.logMessage(3,"dialogformnav looking at: " + bestsurveyname,context);
	    				
	    				// Whatever color createLinearLayout is given here, setBackgroundColor(bgc)
	    				// below gives the row its status color.
	    				LinearLayout hl4a = null;
	    				if (islinear) {
	    					hl4a = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, Color.GREEN, 0);
	    					hl4a.setPadding(10, 10, 10, 10);
	    				} else {
	    					hl4a = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, Color.LTGRAY, 0);	    					
	    					hl4a.setPadding(10, 10, 10, 10);
	    				}
	    				hl4a.setBackgroundColor(bgc);
	    				
	    				// Status "7" rows are still built, but set to GONE so they take no space;
	    				// they also get no button, because the action cell below shows "Hidden"
	    				// for them.
	    				if (status.equals("7")) {
	    					hl4a.setVisibility(View.GONE);
	    				}

	    				LinearLayout hl1 = AppUtils.createLinearLayout(context, "hor", AppUtils.percentOf(dialogWidth,80), 0, Gravity.CENTER, bgc, 0); 
	    						   		
	    				LinearLayout hl2a = AppUtils.createLinearLayout(context, "hor", AppUtils.percentOf(dialogWidth,30), 0, Gravity.CENTER, 0, 0);
	    				
						TextView tvo = new TextView(context);
						// The current survey's name is shown big and bold; every other name is
						// plain.
						if (islinear) {				        	  
							tvo.setText(Html.fromHtml("<big><b>"+bestsurveyname+"</b></big>"));
				        } else {
							tvo.setText(Html.fromHtml(""+bestsurveyname));	 
						}
	    				// Complete rows use white text and all others black, in both the name cell
	    				// and the status cell.
	    				if (statuslabel.equals("Complete")) {
	    					tvo.setTextColor(Color.WHITE);
	    				} else {
	    					tvo.setTextColor(Color.BLACK);
	    				}
	    				hl2a.addView(tvo);
	    				hl1.addView(hl2a);
	    					    				
	    				LinearLayout hl2b = AppUtils.createLinearLayout(context, "hor", AppUtils.percentOf(dialogWidth,30), 0, Gravity.CENTER, 0, 0);
	    				// The status cell shows the label, followed by the required text in red
	    				// italics when it is set; for optional surveys that text is empty.
	    				TextView tvo2a = new TextView(context);
	    				
	    				if ("PSoHO".equals("NE4MGP")) {
	    					tvo2a.setText(Html.fromHtml("<i>Status:</i><br><big>"+statuslabel+"</big>"));
	    				} else {
	    					tvo2a.setText(Html.fromHtml("<i>Status:</i><br><big>"+statuslabel+"</big><br><font color=red><i>"+required+"</i></font>"));
	    				}

	    				
	    				if (statuslabel.equals("Complete")) {
	    					tvo2a.setTextColor(Color.WHITE);
	    				} else {
	    					tvo2a.setTextColor(Color.BLACK);
	    				}
	    				hl2b.addView(tvo2a);
	    				hl1.addView(hl2b);
	    				
	    				LinearLayout vlA = AppUtils.createLinearLayout(context, "vert", AppUtils.percentOf(dialogWidth,20), 0, Gravity.CENTER, 0, 0);
	    				// Status 6 or 7 rows show "Hidden" with no button, and skip the
	    				// firstpending logic entirely.
	    				if (status.equals("6") || status.equals("7")) {
							TextView tve = new TextView(context);
		            		tve.setText(Html.fromHtml("<i>Hidden</i>"));
		    				vlA.addView(tve);
	    				} else {
	    					
		    				if (!islinear) {					
								boolean wasbtnaddedthisitr = false;
								
			    				// Looked up by survey.studyVisitId rather than per row, so it is
			    				// the same for every row; "1" puts Open on each non-current row.
			    				String formbuttonvisible = AppUtils.getStudyVisitField(context, survey, survey.studyVisitId, "formbuttonvisible");								
			    							    				
			    				boolean showbutton = false;
			    				if (formbuttonvisible.equals("1")) {
			    					showbutton = true;
			    				}
			    					
			    				if (status.equals("1")) {
			    					showbutton = true;
			    				}
								// Example with formbuttonvisible not "1" and no current row among
								// statuses 1, 2, 2: the first row gets Open for status "1", the
								// second claims firstpending and gets Open, and the third shows
								// "Opens in sequence".
								if (!firstpending) {
									if (!status.equals("1")) {
										AppUtils.logMessage(3,"a.setting this is firstpending to true", context);
										firstpending = true;
										showbutton = true;									
									}
									
								}
								
			    				if (showbutton) {
			    					vlA.addView(AppUtils.createSizedLayout(context, 5, 5));
			    					
			    					LinearLayout buttonLayout = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
			    					
									Button btn = AppUtils.createStyledButton(context, survey, 0, 0, 0, "Open", true, false, true);
									// The entry is keyed by the same btnRef the button receives as
									// its id, so the click listener can find it.
									buttonActions.put(btnRef, "open|"+subjectvisitsurveyid+"|"+visitsurveyid);
			    					btn.setId(btnRef);										
									btn.setOnClickListener(new SurveySwitchClickListener(this));
									buttonLayout.addView(btn);
			    					vlA.addView(buttonLayout);
			    					
			    					vlA.addView(AppUtils.createSizedLayout(context, 5, 5));
		    						btnRef ++;
		    						wasbtnaddedthisitr = true;		    						
		    					
			    				}			    					
			    				
			    				// Any non-current, non-hidden row without a button shows this text
			    				// instead.
			    				if (wasbtnaddedthisitr == false) {
			    					TextView tvo3 = new TextView(context);
			        				tvo3.setText(Html.fromHtml("<i>Opens in<br>sequence</i>"));
			        				vlA.addView(tvo3);
			    				}			    			
		    				} else {
		    					
		    					// The current row also claims firstpending when its status is not
		    					// "1", so later rows then need status "1" or formbuttonvisible to
		    					// get Open.
		    					if (!firstpending) {
		    						if (!status.equals("1")) {
		    							AppUtils.logMessage(3,"b.setting this is firstpending to true", context);
		    							firstpending = true;									
		    						}
		    					}
		    					
		    					vlA.addView(AppUtils.createSizedLayout(context, 15, 15));
		    					                    					                    					                    					
		    					LinearLayout buttonLayout = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
		        				
		        				TextView gotoform = new TextView(context);		        				
						        gotoform.setGravity(Gravity.CENTER);
						        gotoform.setTextColor(Color.rgb(0,102,0));
						        gotoform.setText(Html.fromHtml("<big><i>Currently Open</i></big>"));   
						        buttonLayout.addView(gotoform);
		    					vlA.addView(buttonLayout);
		    					
		    					vlA.addView(AppUtils.createSizedLayout(context, 15, 15));
		    					
		    					// Mark N/A can appear only on the current survey's row, and only
		    					// when the earlier iscompletebutton checks passed.
		    					if (iscompletebutton) {
		    						vlA.addView(AppUtils.createSizedLayout(context, 5, 5));
				    				
									LinearLayout buttonLayout2 = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
									
									Button btn3 = AppUtils.createStyledButton(context, survey, 0, 0, 0, "Mark N/A", true, false, true);
									// Registered and numbered exactly like Open; the callback
									// distinguishes the two only by the "markna|" prefix.
									buttonActions.put(btnRef, "markna|"+subjectvisitsurveyid+"|"+visitsurveyid);
									btn3.setId(btnRef);
									btn3.setOnClickListener(new SurveySwitchClickListener(this));
				    				buttonLayout2.addView(btn3);
									vlA.addView(buttonLayout2);
				    				
				    				vlA.addView(AppUtils.createSizedLayout(context, 5, 5));	
				    				btnRef ++;
		    					}	    								    					
	        				
		    				}		    				
	    				}
	    				
	    				hl1.addView(vlA);
	    				
	    				hl4a.addView(hl1);
	    				rlout.addView(hl4a);
	    	    						

	    				// Two spacers follow every row, including hidden status "7" rows.
	    				rlout.addView(AppUtils.createSizedLayout(context, 15, 15));
	    						
	    				rlout.addView(AppUtils.createSizedLayout(context, 15, 15));
	    			}    				
				}
			}	
			
			rlout.addView(AppUtils.createSizedLayout(context, 15, 15));
			
			// action buttons	          
			LinearLayout action_buttons;			
			String visitstatus = AppUtils.getSubjectVisitStatus(context, survey);
			boolean displaypercent = false;
			
			// An empty visit status or "0", "2" or "5" right-aligns the action row across 90% of
			// dialogWidth (360 for 400); any other status centers it.
			if (visitstatus.equals("") || visitstatus.equals("0") || visitstatus.equals("2") || visitstatus.equals("5")) { 				
				action_buttons = AppUtils.createLinearLayout(context, "hor", dialogWidth * 90 / 100, 0, Gravity.RIGHT, 0, 0);
			} else {				
				action_buttons = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);
			}
							    	    			
			LinearLayout hl4d = new LinearLayout(context);
	    	hl4d.setGravity(Gravity.CENTER);
	    	// The Close label goes through AppUtils.localizeLabel, while Open and Mark N/A are
	    	// passed as fixed text.
	    	Button close_btn = AppUtils.createStyledButton(context, survey, 0, 0, 0, AppUtils.localizeLabel(context, survey, "Close", 0, "", false), false, true,true);
	    								  
	    	close_btn.setGravity(Gravity.CENTER);
	    	close_btn.setOnClickListener(new DialogCloseListener(this));
			hl4d.addView(close_btn);
			action_buttons.addView(hl4d);
			
			if (displaypercent) {
				final int PERCENT_COMPLETE = AppUtils.getVisitCompletionPercent(context, survey);
				
				if (PERCENT_COMPLETE == 100) {

					action_buttons.addView(AppUtils.createSizedLayout(context,AppUtils.percentOf(dialogWidth,22), 25));

					LinearLayout hl5c = new LinearLayout(context);
					hl5c.setGravity(Gravity.CENTER);
					Button savemarkremainingna = AppUtils.createStyledButton(context, survey, 0, 0, 0, "Mark remaining forms N/A<br>and set Visit to Complete", false, false, false);

					savemarkremainingna.setGravity(Gravity.CENTER);
					savemarkremainingna.setOnClickListener(new MarkRemainingNaListener(this));
	    		
					hl5c.addView(savemarkremainingna);
					action_buttons.addView(hl5c);					
				} 
			}

	    	// The action row is added after all survey rows, so Close sits at the bottom of the
	    	// scrolled content.
	    	rlout.addView(action_buttons);

	    	rlout.addView(AppUtils.createSizedLayout(context, 50, 50));

			ScrollView svw = new ScrollView(context); // so that it's scrollable
			svw.addView(rlout);

			// Runs only if everything above succeeded; otherwise the catch replaces the content
			// with its own view.
			setContentView(svw);
			
		} catch (Exception ex) {
			// The fallback Close also uses DialogCloseListener, so the caller receives "[CANCEL]"
			// just as with a normal close.
			AppUtils.logMessage(3,"EXCEPTION: " + ex.toString(),context);
			ex.printStackTrace();
			LinearLayout fallback = new LinearLayout(context);
			fallback.setOrientation(LinearLayout.VERTICAL);
			fallback.setGravity(Gravity.CENTER);
			fallback.setBackgroundColor(Color.WHITE);
			fallback.setPadding(10, 10, 10, 10);
			Button fallbackClose = new Button(context);
			fallbackClose.setText("Close");
			fallbackClose.setOnClickListener(new DialogCloseListener(this));
			fallback.addView(fallbackClose);
			setContentView(fallback);
		}		
		
	}

	    
    /**
     * Returning true marks every other key as handled here; back, home and call return false, so
     * this method does not consume them.
     */
    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
    {
    	if (paramInt == KeyEvent.KEYCODE_BACK || paramInt == KeyEvent.KEYCODE_HOME || paramInt == KeyEvent.KEYCODE_CALL ) {
            return false;
        }

        return true;  
    }
    
}
