/*
 * Shows a modal date dialog built in code around an Android DatePicker and reports one string
 * through ResultCallback4: a date, "" from Clear, or "[CANCEL]". The constructor stores options,
 * and onCreate builds the views. It gives the picker, the unknown checkboxes and the result text
 * fixed ids (999, 4441 to 4443, 4444) that refreshResultText and OkListener4 look up, and
 * onAttachedToWindow turns refreshing on. With unknowns enabled the answer is an m/d/y string with
 * "__" or "____" for unknown parts, checked on OK by isDateWithinLimits and optionally
 * passesSmartCheck. Otherwise the picker enforces the bounds and OK returns year-month-day.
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class KeyboardDatePicker extends Dialog implements Runnable {
    
	/**
	 * Used for every view, log call and toast; OkListener4 also reads it directly for its own
	 * logging and toasts.
	 */
	Context context;
	private String fieldName="null";
    /**
     * Base for every width here: the layout, the unknowns container, the result wrapper and the
     * button row are all width times the datepager percent. It must be set before show(), since
     * onCreate reads it.
     */
    public int width=400;
    public int height=400;
    public String title = "dialog title";
    public String description = "dialog desc";
    private int reserved0 = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    private int reserved3 = 0;
    /**
     * When true, onCreate adds a Clear button whose listener returns an empty string.
     */
    public boolean showClear=false;
    /**
     * Bounds as slash dates, already normalized by the constructor; an empty string means no bound
     * on that side.
     */
    private String minValue = "";
    private String maxValue = "";
    /**
     * Must be set before onCreate runs. In unknowns mode it is read as m/d/y with possibly
     * non-numeric parts; otherwise it is restored into the picker only when it is year-month-day
     * with at least 10 characters.
     */
    public String initialValue="";
    private String referenceField = "";
    /**
     * Chooses between the two modes in onCreate, in onAttachedToWindow and in OkListener4's result
     * format.
     */
    boolean unknownsEnabled = false;
	/**
	 * Stays false until onAttachedToWindow, so refreshResultText returns early instead of looking
	 * up views that are not yet attached.
	 */
	private boolean unknownsShown=false;
    /**
     * When set, OkListener4 also calls passesSmartCheck before it accepts an unknowns answer.
     */
    boolean smartCheckEnabled=false;
    /**
     * Makes the month and year checkbox columns invisible; the day column stays visible, and the
     * hidden boxes still feed the result text.
     */
    private boolean hideUnknownControls=false;
    /**
     * Only the "pageBackgroundColor" entry is read, through toString; without it the settings
     * dialog background is used.
     */
    public LinkedHashMap pageStyles = new LinkedHashMap();
    /**
     * Supplies portrait sizing, the background color, the progressPercent switch on picker bounds,
     * and button styling. onCreate dereferences it before its try block, so it cannot be null.
     */
    private QueryRecord settings;
	
	/**
	 * Package-private so the button listeners can call it; each listener calls it just before
	 * dismiss().
	 */
	ResultCallback4 resultCallback;
	
	/**
	 * Only stores options; nothing is built until onCreate. fieldname, minval and maxval must be
	 * non-null because contains() is called on each of them.
	 */
	public KeyboardDatePicker(Context context, String fieldname, ResultCallback4 cb, 
			boolean showClear, QueryRecord mySettings,
			String minval, String maxval, String reference_fieldname,
			boolean dateunknownsenabled, boolean smartvalidation, boolean hideunknownimages, LinkedHashMap localPageStyles) {        
            super(context, R.style.ThemeDialogCustom);

            this.context=context;
            this.fieldName = fieldname;
            
            // Keeps only the text before the first space, so "dob note" becomes "dob".
            if (this.fieldName.contains(" ")) {
            	this.fieldName = this.fieldName.substring(0, this.fieldName.indexOf(" ")).trim();
            }
            
            this.showClear = showClear;
            this.resultCallback = cb;
            
            this.minValue = minval;
            this.maxValue=maxval;
            
    		// A bound with an unknown year ("____") is dropped entirely; otherwise every "__"
    		// becomes "01", so "__/__/2010" becomes "01/01/2010". The year test must come first
    		// because "____" also contains "__".
    		if (minValue.contains("____")) {
    			minValue="";
    		} else if (minValue.contains("__")) {
    			minValue = minValue.replace("__", "01");
    		}
    		if (maxValue.contains("____")) {
    			maxValue="";
        		} else if (maxValue.contains("__")) {
        			maxValue = maxValue.replace("__", "01");
        		}            
            
            this.referenceField=reference_fieldname;
            
            this.settings=mySettings;
            this.unknownsEnabled=dateunknownsenabled;
            this.smartCheckEnabled=smartvalidation;
            this.hideUnknownControls = hideunknownimages;
            this.pageStyles=localPageStyles;
	}


	/**
	 * Empty body: running this dialog as a Runnable has no effect.
	 */
	@Override
	public void run() {
	}

	
	
    /**
     * Rebuilds the m/d/y answer from the picker (id 999) and the checkboxes (4441 to 4443) and
     * shows it in the result text (4444). It is called by DateChangedListener, by the three
     * unknown listeners and by onAttachedToWindow. Any failure, such as a view that cannot be
     * found, is logged and the old text stays.
     */
    final void refreshResultText() {
    	
    	AppUtils.logMessage(3, "STARTING: UpdateUIForUnknownBranch", context);

    	try {
	    	if (!unknownsShown) {
	    		return;
	    	}
	        
            //----- build up date string from the picker and the unknown checkboxes
	        DatePicker dp = (DatePicker) findViewById(999);
	        // DatePicker months are zero-based, so March comes back as 2 and is shown as month 3.
	        int month = (dp.getMonth() + 1);
	        int dayOfMonth = dp.getDayOfMonth();
	        int year = dp.getYear();	
	        
	        CheckBox unknownmonthcheckbox = (CheckBox) findViewById(4441);
	        boolean themonthunknown = unknownmonthcheckbox.isChecked();
	        CheckBox unknowndaycheckbox = (CheckBox) findViewById(4442);
	        boolean thedayunknown = unknowndaycheckbox.isChecked();
	        CheckBox unknownyearcheckbox = (CheckBox) findViewById(4443);
	        boolean theyearunknown = unknownyearcheckbox.isChecked();

	        String tempresult="";
	        // Each unknown part becomes underscores instead of a number: "__" for month and day,
	        // "____" for year. The text therefore always has three slash-separated parts, which
	        // isDateWithinLimits and passesSmartCheck split on.
	        if (themonthunknown) {
	        	tempresult="__/";
	        } else {
	        	tempresult = tempresult + AppUtils.padZero(String.valueOf(month)) + "/";
	        }
	        
	        if (thedayunknown) {
	        	tempresult = tempresult + "__/";
	        } else {
	        	tempresult = tempresult + AppUtils.padZero(String.valueOf(dayOfMonth)) + "/";
	        }
	        
	        if (theyearunknown) {
	        	tempresult = tempresult + "____";
	        } else {
	        	tempresult = tempresult + String.valueOf(year);
	        }
	
	        TextView result = (TextView) findViewById(4444);
	        // Html.fromHtml turns the tags into styling, so the TextView's plain text, which
	        // OkListener4 reads back as the answer, is just the date string.
	        result.setText(Html.fromHtml("<big><b>"+tempresult+"</b></big>"));    	
    	}catch(Exception ex) {
    		AppUtils.logMessage(3, "EXCEPTION.UpdateUIForUnknownBranch: "+ ex.toString(),context);
            ex.printStackTrace();   
    	}
    }
	
	
    //---- logic: the check is used when the unknown checkboxes are used and optional days and months are unknown
	public boolean isDateWithinLimits(String testval) {
		
		// Tests an m/d/y answer against minValue and maxValue from coarse to fine: year, then
		// month, then the full date. It returns true as soon as the next part is unknown, and a
		// zero limit leaves that side unbounded. Any exception, including an answer with fewer
		// than three parts, is logged and treated as passing.
		String testy, testm, testd;
		
		//---- date input comes as m/d/y, optional parts may be "_" fields
		try {
			testm = testval.split("/")[0];
			testd = testval.split("/")[1];
			testy = testval.split("/")[2];
	
			AppUtils.logMessage(3,"testm: "+ testm+", testd: "+testd+", testy: "+testy, context);
			
			// Zero stands for no bound; a parsed year, month or day of zero would also switch its
			// check off.
			int maxyear = 0;
			int maxmonth = 0;
			int maxday = 0;
			int minyear = 0;
			int minmonth = 0;
			int minday = 0;
			
			// ---- parse min max values
			String minval = "", maxval = "";
			try {
				if (minValue.length()>0) {
					// The converted string is split on "-" with the year first, and it is kept
					// whole in minval for the parseDate comparison further down.
					minval = AppUtils.convertSlashDateToDash(context,minValue,"keyboarddatepicker.minval");
					String minvalyear = minval.split("-")[0].trim();
					String minvalmonth = minval.split("-")[1].trim();
					String minvalday = minval.split("-")[2].trim();
					
					minyear = Integer.parseInt(minvalyear);
					minmonth = Integer.parseInt(minvalmonth);
					minday = Integer.parseInt(minvalday);
				}
				if (maxValue.length()>0) {
					maxval = AppUtils.convertSlashDateToDash(context,maxValue,"keyboarddatepicker.maxval");
					String maxvalyear = maxval.split("-")[0].trim();
					String maxvalmonth = maxval.split("-")[1].trim();
					String maxvalday = maxval.split("-")[2].trim();
					
					maxyear = Integer.parseInt(maxvalyear);
					maxmonth = Integer.parseInt(maxvalmonth);
					maxday = Integer.parseInt(maxvalday);
				}
			}catch(Exception ex) {
				//---- fail gracefully, so allow everything 
				minyear = 0;
				minmonth = 0;
				minday = 0;
				maxyear = 0;
				maxmonth = 0;
				maxday = 0;
				// Both bounds are dropped here, even if only one failed to parse, so the answer
				// passes whatever the range.
				AppUtils.logMessage(3,"EXCEPTION.DATEUNK min/max check branch error, allowing passthru, "
						+ "minval: "+minValue +", maxval: "+maxValue, context);
			}
			
			AppUtils.logMessage(3,"testyear: " + testy + ", minyear: " + minyear + ", maxyear: " + maxyear, context);
			AppUtils.logMessage(3,"testmon: "+ testm + ", minmon: " + minmonth   + ", maxmon: " + maxmonth, context);
			
			//---pass if year is unknown
			if (testy.startsWith("_")) {
				// An unknown year passes at once, even with a known month and day, since nothing
				// finer can be compared without it.
				AppUtils.logMessage(3,"return A", context);
				return true;
			}

			//---- case 1, year min alone
			if ( minyear >0) {
				// With a minimum of 06/15/2012, minyear is 2012, so any answer in 2011 fails here
				// whatever its month or day.
				if (Integer.parseInt(testy)<minyear) {
					AppUtils.logMessage(3,"return B", context);
					return false;
				}
			}
			//----case 1b, year max alone
			if ( maxyear >0) {
				if (Integer.parseInt(testy)>maxyear) {
					AppUtils.logMessage(3,"return C", context);
					return false;
				}
			}
			
			//---- case 2, year is known; pass if month is unknown
			if (testm.startsWith("_")) {
				AppUtils.logMessage(3,"return D", context);
				return true;
			}
			
			// Months are compared as ticks, month plus year times 12. In the comment's case, 1 +
			// 2013*12 = 24157 against 6 + 2012*12 = 24150, so January 2013 passes a June 2012
			// minimum.
			if (minmonth>0) {
				//like 1/2013 vs 6/2012 min
				if ((Integer.parseInt(testm) + 
				   (Integer.parseInt(testy) * 12) ) < 
						(minmonth + (minyear * 12))){
					AppUtils.logMessage(3,"return E", context);
					//test month tick has gone below min month tick
					return false;
				}
			}
	
			
			// The same tick scheme is used for the maximum: with a max of 03/2015 the limit is 3 +
			// 24180 = 24183, so a test of 04/2015 at 24184 fails.
			if (maxmonth > 0){
				int testmonthtick = Integer.parseInt(testm) + (Integer.parseInt(testy) * 12);
				int maxmonthtick= (maxmonth)+ (maxyear * 12);
				
				AppUtils.logMessage(3,"testmonthtick: " + testmonthtick + ", maxmonthtick: " + maxmonthtick, context);
				
				if ( testmonthtick > maxmonthtick) {
					AppUtils.logMessage(3,"return F", context);
					return false;
				}
			}
			//---- end case 2, now proceed to case 3 (day)
	
			//--passed months and min and max, pass true immediately if unknown day.
			if (testd.startsWith("_")) {
				AppUtils.logMessage(3,"return G", context);
				return true;
			}
			
			//---all date parts filled if got here, standard date comparison
			if (minday>0) {
	 			// Reached only with all three parts numeric; the answer is rebuilt as
	 			// year-month-day from the parts as typed and compared as a Date. An unknown day in
	 			// the bound's own month, such as "06/__/2012" against 06/15/2012, has already
	 			// passed above without this check.
	 			String testdateasstring = testy+"-"+testm+"-"+testd;
	 			Date testdate = AppUtils.parseDate(context,testdateasstring);
	 			
	 			Date mindate = AppUtils.parseDate(context,minval);
	 			if (testdate.compareTo(mindate) < 0) {
	 				AppUtils.logMessage(3,"return H", context);
	 				return false;
	 			}
			}
			
			if (maxday>0) {
				String testdateasstring = testy+"-"+testm+"-"+testd;
	 			Date testdate = AppUtils.parseDate(context,testdateasstring);
	 			Date maxdate = AppUtils.parseDate(context,maxval);
	 			if (testdate.compareTo(maxdate) > 0) {
	 				AppUtils.logMessage(3,"return I, test: "+ testy+"-"+testm+"-"+testd 
	 			+ ", max: "+ maxval, context);
	 				return false;
	 			}		
			}
			return true;
       }catch(Exception ex) {
            AppUtils.logMessage(3,"EXCEPTION.DateWithPossibleUnknownsIsStillValid: "+ ex.toString(), context);
            ex.printStackTrace();
            // Errors let the answer through rather than block it, like the bound-parse fallback
            // above.
            return true;
        }
	}
	
	
	//---check that unknowns are not used for the current year or current month
	public boolean passesSmartCheck(String testval) {
		// Refuses an unknown month when the answer's year equals the current year. It also refuses
		// an unknown day when both year and month equal the current ones, each time with a toast
		// and false. An unknown year, or any exception, passes.
		String testy, testm, testd;
		
		try {
			
			testm = testval.split("/")[0];
			testd = testval.split("/")[1];
			testy = testval.split("/")[2];
	
			AppUtils.logMessage(3,"testm: "+ testm+", testd: "+testd+", testy: "+testy, context);
			 
			//---get current date string
			String currentdate =  AppUtils.currentDateString(settings,0,false,false);
			// The current date from AppUtils.currentDateString is split on "-" as year, then
			// month; the comparisons below are plain string equality against the answer's parts.
			String currenty = currentdate.split("-")[0];
			String currentm = currentdate.split("-")[1];
			
			if (testy.equals(currenty)) {
				//---------case: same year
				if (testm.contains("_")) {
					//-----invalid entry, user has entered unknown month with same year
					Toast.makeText(context, "Current year requires a specific month", Toast.LENGTH_LONG).show();
					return false;
				} else if (testm.equals(currentm)) {
					if (testd.contains("_")) {
						//------invalid entry, user has entered unknown day with same month,year
						Toast.makeText(context, "Current year and current month "
								+ "requires a specific day", Toast.LENGTH_LONG).show();
						return false;
					}
				}
			} 
		}catch(Exception ex) {
			AppUtils.logMessage(3,"EXCEPTION.SmartUnknownValidCheck: "+ ex.toString(), context);
	        ex.printStackTrace();       	
		}
		//---- user is good!
		return true;
	}
	
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
    	AppUtils.logMessage(3, "STARTING: onAttachedToWindow", context);
    	
    	try {
	    	if (unknownsEnabled) {
	    		//---only allow result refreshes once the layout is attached
	    		unknownsShown=true;
	    		// Must follow the flag assignment, since refreshResultText returns at once while
	    		// the flag is false; this first call replaces the "01/01/2000" placeholder set in
	    		// onCreate.
	    		refreshResultText();
	    	}
    	}catch(Exception ex) {
    		AppUtils.logMessage(3, "EXCEPTION.onAttachedToWindow: "+ ex.toString(), context);
            ex.printStackTrace();           	
    	}
	}


	/**
	 * Builds the whole UI in code: a vertical layout holding the picker, then in unknowns mode the
	 * three checkbox columns and the result text, then OK, Cancel and an optional Clear, all
	 * inside a ScrollView. Any exception during the build shows error toasts and returns before
	 * setContentView, so the dialog gets no content.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Percent of width used by the layout, rows and buttons. With width 400 this gives 200
        // pixels, or 380 when settings.portrait is set.
        int datepager=50;
        // settings is read here, outside the try block, so a null settings makes onCreate itself
        // fail.
        if (settings.portrait){
        	datepager=95;
        }
    	LinearLayout layout = new LinearLayout(context);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.setLayoutParams(new LinearLayout.LayoutParams(width*datepager/100, LinearLayout.LayoutParams.WRAP_CONTENT));
    	// A page style color overrides the settings background, with white passed to
    	// AppUtils.parseFillColor as its fallback.
    	if (pageStyles.containsKey("pageBackgroundColor")) {
    		layout.setBackgroundColor(
    				AppUtils.parseFillColor(context, 
    						pageStyles.
    						get("pageBackgroundColor").toString(), Color.WHITE));
    		} else{
    		layout.setBackgroundColor(settings.dialogBackgroundColor);
    	}
           
        
        try{

        	int year, month, day; 
        	boolean monthunknown=false, dayunknown=false, yearunknown=false;
	       
	        // Has to come before setContentView at the end of this method, because Android refuses
	        // window features requested after content is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        layout.addView(AppUtils.createSizedLayout(context, 10, 10));
	        description.length();
	       
	        LinearLayout datepickerwrapper = new LinearLayout(context);
	        datepickerwrapper.setGravity(Gravity.CENTER);
	        
	        DatePicker datepicker = new DatePicker(context); 
	        // The fixed id lets refreshResultText and OkListener4 find the picker later with
	        // findViewById.
	        datepicker.setId(999);//retrieve by id in refresh method
	        
	    	if (unknownsEnabled) {
	            // Starts from today in the default time zone; Calendar.MONTH is zero-based like
	            // DatePicker's month.
	            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	            year = cal.get(Calendar.YEAR);
	            month = cal.get(Calendar.MONTH);
	            day = cal.get(Calendar.DAY_OF_MONTH);
	            
	            //---- parse in default init value
	            if ((initialValue.length()>0)&&(initialValue.contains("/"))) {
	            	// initialValue is read as m/d/y. A part that AppUtils.isNumeric rejects, such
	            	// as "__", pre-checks its unknown box and leaves today's value for that part
	            	// in the picker. So "__/15/2010" opens on the current month, day 15 and year
	            	// 2010, with Unknown Month checked. Fewer than three parts throws and aborts
	            	// the build through the outer catch.
	            	String testm = initialValue.split("/")[0];
	            	String testd = initialValue.split("/")[1];
	            	String testy = initialValue.split("/")[2];
	            	
	            	if (AppUtils.isNumeric(testm)) {monthunknown=false;month=Integer.parseInt(testm)-1;} else{monthunknown=true;}
	            	if (AppUtils.isNumeric(testd)) {dayunknown=false;day=Integer.parseInt(testd);} else{dayunknown=true;}
	            	if (AppUtils.isNumeric(testy)) {yearunknown=false; year=Integer.parseInt(testy);} else{yearunknown=true;}
	            	
	            } else {
	            	monthunknown=false;
	 	        	dayunknown=false;
	 	        	yearunknown=false;            	
	            }
	
	           // make sure we add the listener after initializing the DatePicker
	            datepicker.init(year,month, day, new DateChangedListener(this));
			} 
	         
	        // In plain mode the bounds go straight onto the picker unless skipped below, and
	        // OkListener4 then returns the picked date without checking it again.
	        if (!unknownsEnabled) {
		        //---set min/max bounds if regular date or fixed selectable date
				try {
					if (minValue.length()>0) {
						String minval = AppUtils.convertSlashDateToDash(context,minValue,"keyboarddatepicker.minval");
						String minvalyear = minval.split("-")[0].trim();
						String minvalmonth = minval.split("-")[1].trim();
						String minvalday = minval.split("-")[2].trim();
						
						int minyear = Integer.parseInt(minvalyear);
						int minmonth = (Integer.parseInt(minvalmonth))-1; //note: use month for date picker init, zero-based!
						int minday = Integer.parseInt(minvalday);
						
						// create new calendar
						Calendar minCal = Calendar.getInstance();
					
						// The minimum is set to 00:01 and the maximum below to 23:59 of their
						// days; Calendar.set keeps the current seconds and milliseconds from
						// getInstance.
						minCal.set(minyear, minmonth, minday, 0, 1);
	
						// With progressPercent 103 or 101 the bound is computed but not applied,
						// so the picker stays unbounded on that side.
						if (
								(settings.progressPercent != 103)
								&&
								(settings.progressPercent != 101)
							) {
							datepicker.setMinDate(minCal.getTimeInMillis());	
						}
					    
					}
					if (maxValue.length()>0) {
						String maxval = AppUtils.convertSlashDateToDash(context,maxValue,"keyboarddatepicker.maxval");
						String maxvalyear = maxval.split("-")[0].trim();
						String maxvalmonth = maxval.split("-")[1].trim();
						String maxvalday = maxval.split("-")[2].trim();
						
						int maxyear = Integer.parseInt(maxvalyear);
						int maxmonth = (Integer.parseInt(maxvalmonth))-1; //note: use month for date picker init, zero-based!
						int maxday = Integer.parseInt(maxvalday);
	
						
						// create new calendar
						Calendar maxCal = Calendar.getInstance();
						
						maxCal.set(maxyear, maxmonth, maxday, 23, 59);
						
						// set the maximum date to select
						
						if (
								(settings.progressPercent != 103)
								&&
								(settings.progressPercent != 101)
							) {
							datepicker.setMaxDate(maxCal.getTimeInMillis());	
						}
											
					}
				}catch(Exception ex) {
					//---fail gracefully, no bounds
					AppUtils.logMessage(3,"EXCEPTION IN datepicker loader, "
							+ "minval: "+minValue +", maxval: "+maxValue +", "
							+ "reference_fieldname: "+ referenceField,context);
				}        
				//restore answer date, if earlier entered
				try {
					// Only a year-month-day answer is restored here: 10 characters fit a
					// four-digit year with a two-digit month and day. The month is shifted down
					// one for the zero-based picker, and a non-numeric part leaves the picker on
					// today.
					if ((initialValue.length()>=10) && (initialValue.split("-").length>=3)) {
						String ansyear="", ansmonth="", ansday="";
						ansyear=initialValue.split("-")[0];
						ansmonth=initialValue.split("-")[1];
						ansday=initialValue.split("-")[2];
						
						if (
								(AppUtils.isNumeric(ansyear))
								&&(AppUtils.isNumeric(ansmonth))
								&&(AppUtils.isNumeric(ansday))
								){
							datepicker.updateDate(Integer.parseInt(ansyear), 
									Integer.parseInt(ansmonth)-1,
									Integer.parseInt(ansday));
						}
					}
				}catch(Exception ex) {
					AppUtils.logMessage(3, "EXCEPTION IN datepicker restore ans", context);
				}
	        }
		        
	        layout.addView(datepicker);
	        layout.addView(datepickerwrapper);
	        
	        layout.addView(AppUtils.createSizedLayout(context, 20, 20));
	           	
	        //----- unknown checkboxes stuff
	        if (unknownsEnabled){
	        	
		        // Three columns, added in the order month, day, year, each with a checkbox over
		        // its label and a 25 by 25 spacer layout between them.
		        LinearLayout outercontainer_unknowns = 
		        		AppUtils.createLinearLayout(context, "vert", 
		        				width*datepager/100,(int)0, Gravity.CENTER, 0, 0);
			        
		        //---horizontal, for full 3 columns unknowns checkboxes
		        LinearLayout maincontainer_unknownscheckboxes = 
		        		AppUtils.createLinearLayout(context, "hor", 
		        				0,(int)0, Gravity.CENTER, 0, 0);
		        
			    //--month column
			    LinearLayout rightcolumn = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
	
			    
			    LinearLayout unknownmonthcheckboxcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
		 
			    CheckBox unknownmonthcheckbox = new CheckBox(context);
			    // Checked in advance when initialValue marked the month unknown.
			    if (monthunknown) {
			    	unknownmonthcheckbox.setChecked(true);
			    }
			    unknownmonthcheckbox.setGravity(Gravity.CENTER);
			    unknownmonthcheckbox.setText("");
			    // Each checkbox click rebuilds the result text, and the id lets refreshResultText
			    // read the box's state.
			    unknownmonthcheckbox.setOnClickListener(new UnknownMonthListener(this));
		        unknownmonthcheckbox.setId(4441);
			    
		        unknownmonthcheckboxcontainer.addView(unknownmonthcheckbox);
		        rightcolumn.addView(unknownmonthcheckboxcontainer);
		        
			    LinearLayout unknownmonthcheckboxlabelcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);   
		        
		        TextView unknownmonthcheckboxlabel = new TextView(context);
		        unknownmonthcheckboxlabel.setGravity(Gravity.CENTER);
		        unknownmonthcheckboxlabel.setText(Html.fromHtml("<b>Unknown<br>Month</b>"));
		        
		        unknownmonthcheckboxlabelcontainer.addView(unknownmonthcheckboxlabel);
		        
		        rightcolumn.addView(unknownmonthcheckboxlabelcontainer);
			    
		        if (hideUnknownControls) {
		        	// INVISIBLE keeps the column's space, and the checkbox stays in the tree with
		        	// its state, so a pre-checked hidden box still makes its part unknown.
		        	rightcolumn.setVisibility(View.INVISIBLE);
		        }
		        
		        maincontainer_unknownscheckboxes.addView(rightcolumn);
		
		        //spacer column
		        maincontainer_unknownscheckboxes.addView(
		        		AppUtils.createSizedLayout(context, 25, 25));
	        
		        
			    //--day column
			    LinearLayout maincolumn = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
			    
			    LinearLayout unknownovercheckboxcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
			    
			    CheckBox unknowndaycheckbox = new CheckBox(context);
			    if (dayunknown) {
			    	unknowndaycheckbox.setChecked(true);
			    }
			    unknowndaycheckbox.setGravity(Gravity.CENTER);
			    unknowndaycheckbox.setText("");
			    unknowndaycheckbox.setOnClickListener(new UnknownDayListener(this));
			    unknowndaycheckbox.setId(4442);
		        
			    unknownovercheckboxcontainer.addView(unknowndaycheckbox);
			    maincolumn.addView(unknownovercheckboxcontainer);	    	
		        
			    LinearLayout unknowndaycheckboxlabelcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);   
		        
		        TextView unknowndaylabel = new TextView(context);
		        unknowndaylabel.setGravity(Gravity.CENTER);
		        unknowndaylabel.setText(Html.fromHtml("<b>Unknown<br>Day</b>"));
		        
		        unknowndaycheckboxlabelcontainer.addView(unknowndaylabel);
		        maincolumn.addView(unknowndaycheckboxlabelcontainer);
			    
		        maincontainer_unknownscheckboxes.addView(maincolumn);
		        
		        //spacer column
		        maincontainer_unknownscheckboxes.addView(
		        		AppUtils.createSizedLayout(context, 25, 25));
		
			    //--year column
			    LinearLayout leftcolumn = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
			    
			    LinearLayout unknownyearcheckboxcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);
			    
			    CheckBox unknownyearcheckbox = new CheckBox(context);
			    if (yearunknown) {
			    	unknownyearcheckbox.setChecked(true);
			    }
			    unknownyearcheckbox.setGravity(Gravity.CENTER);
			    unknownyearcheckbox.setText("");
			    unknownyearcheckbox.setOnClickListener(new UnknownYearListener(this));
			    unknownyearcheckbox.setId(4443);
			    
			    unknownyearcheckboxcontainer.addView(unknownyearcheckbox);
			    leftcolumn.addView(unknownyearcheckboxcontainer);	    	
		        
			    LinearLayout unknownyearcheckboxlabelcontainer = AppUtils.createLinearLayout(context, "vert", 
			    		(int)0, (int)0, Gravity.CENTER, 0, 0);   

		        TextView unknownyearlabel = new TextView(context);
		        unknownyearlabel.setGravity(Gravity.CENTER);
		        unknownyearlabel.setText(Html.fromHtml("<b>Unknown<br>Year</b>"));
		        
		        unknownyearcheckboxlabelcontainer.addView(unknownyearlabel);
		        leftcolumn.addView(unknownyearcheckboxlabelcontainer);

		        if (hideUnknownControls) {
		        	leftcolumn.setVisibility(View.INVISIBLE);
		        }

			    maincontainer_unknownscheckboxes.addView(leftcolumn);
			    
		        outercontainer_unknowns.addView(maincontainer_unknownscheckboxes);	    	
		        
		        layout.addView(outercontainer_unknowns);
		        //---double-spaced out container
		        layout.addView(AppUtils.createSizedLayout(context, 60, 60));
	        
			    LinearLayout resultwrapper = AppUtils.createLinearLayout(context, 
			    		"vert", width*datepager/100,(int)0, Gravity.CENTER, 0, 0);
	        
			    //---have text result above stuff
			    LinearLayout resultlabelcontainerhor = AppUtils.createLinearLayout(context, 
			    		"vert", (int)0, (int)0, Gravity.LEFT, 0, 0);
	        
	        
			    LinearLayout resultlabelcontainer = AppUtils.createLinearLayout(context, 
			    		"vert", (int)0, (int)0, Gravity.LEFT, 0, 0);
			    TextView resultlabel = new TextView(context);
			    resultlabel.setText(Html.fromHtml("<big>Result:</big>"));
			    resultlabelcontainer.addView(resultlabel);
			    
			    resultlabelcontainerhor.addView(resultlabelcontainer);
		       
		        //-- result label stuff
			    LinearLayout resultfieldcontainerver = AppUtils.createLinearLayout(context, 
			    		"vert", (int)0, (int)0, Gravity.LEFT, 0, 0);            
			    TextView result = new TextView(context);
			    result.setTextColor(Color.BLUE);
			    // Placeholder only; onAttachedToWindow replaces it with the real answer once the
			    // dialog is attached.
			    result.setText(Html.fromHtml("<big><b>01/01/2000</b></big>"));
			    result.setTextSize(result.getTextSize()+2);
			    
			    //---note the unusual field id here for the setter method
			    result.setId(4444);
			    
			    resultfieldcontainerver.addView(result);
			    resultlabelcontainerhor.addView(resultfieldcontainerver);
			    
			    resultwrapper.addView(resultlabelcontainerhor);
			    layout.addView(resultwrapper);	        
		        
	        //-- end result label stuff
	        layout.addView(AppUtils.createSizedLayout(context, 40, 40));
	          
	     
	        }
	        // Runs exactly once and builds the single button row.
	        for (int listindex = 0; listindex < 1; listindex++) {
	
	        	LinearLayout buttongroup = new LinearLayout(context);
	        	buttongroup.setPadding(0, 15, 0, 15);
	        	buttongroup.setOrientation(LinearLayout.HORIZONTAL);
	        	buttongroup.setGravity(Gravity.CENTER);
	        	buttongroup.setLayoutParams(new LinearLayout.LayoutParams(
	    				width*datepager/100, 
	        			LinearLayout.LayoutParams.WRAP_CONTENT));          		
	        	
	        	Button ok = AppUtils.createStyledButton(context, settings, (int)0, (int)0, 0, 
	        			AppUtils.localizeLabel(context, settings, "OK", (int)0, "", false), false, true, true);
	            ok.setGravity(Gravity.CENTER);
	            // OkListener4 validates and returns the unknowns answer from the result text, or
	            // in plain mode builds year-month-day from the picker.
	            ok.setOnClickListener(new OkListener4(this));
	            
	            buttongroup.addView(ok);
	
		            LinearLayout spacer = new LinearLayout(context);
		            spacer.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
		        buttongroup.addView(spacer);
	        
		        //---HEADER CANCEL
	        	Button cancel = AppUtils.createStyledButton(context, settings, (int)0, (int)0, 0, 
	        			AppUtils.localizeLabel(context, settings, "Cancel", (int)0, "", false), false, true, false);
	            cancel.setGravity(Gravity.CENTER);
	            // Cancel returns "[CANCEL]", so callers can tell it apart from Clear's empty
	            // string.
	            cancel.setOnClickListener(new CancelListener3(this));
	            buttongroup.addView(cancel);
		         		            
		            if (showClear) {
		            LinearLayout spacerD = new LinearLayout(context);
		            spacerD.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
		            buttongroup.addView(spacerD);
			            
			        //---HEADER CLEAR    		        	
					Button clear = AppUtils.createStyledButton(context, settings, (int)0, (int)0, 0, 
		        			AppUtils.localizeLabel(context, settings, "Clear", (int)0, "", false), false, true, false);
					clear.setGravity(Gravity.CENTER);
					clear.setOnClickListener(new ClearListener(this));
		            
		            buttongroup.addView(clear);
		        				            
		            }
		            
		        layout.addView(buttongroup);
	        }//for listindex
	    
	    }catch(Exception ex) {
	    	ex.printStackTrace();
            Toast message = Toast.makeText(context, "err000.keyboarddatepicker: "+ex.toString(), Toast.LENGTH_LONG);
            message.show();
            message = Toast.makeText(context, "err000.keyboarddatepicker: "+ex.toString(), Toast.LENGTH_LONG);
            message.show();
            message = Toast.makeText(context, "err000.keyboarddatepicker: "+ex.toString(), Toast.LENGTH_LONG);
            message.show();
            message = Toast.makeText(context, "err000.keyboarddatepicker: "+ex.toString(), Toast.LENGTH_LONG);
            message.show();
            message = Toast.makeText(context, "err000.keyboarddatepicker: "+ex.toString(), Toast.LENGTH_LONG);
            message.show();
            return;
	    }
	    // The ScrollView lets the taller unknowns layout scroll when it does not fit on screen.
	    ScrollView mainscroller = new ScrollView(context);
	    mainscroller.addView(layout);
	    setContentView(mainscroller);
	    setTitle(title);	        

    }
	
    /**
     * super.onKeyDown is never called: back, home and call return false, and every other key
     * returns true, marking it consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {        
    	if((keyCode == KeyEvent.KEYCODE_BACK)
        		||(keyCode == KeyEvent.KEYCODE_HOME)
        		||(keyCode == KeyEvent.KEYCODE_CALL)
        	){
        	//---no back control, have to select cancel or ok
    			return false;
        }
        return true;
    }    
	
}
