/*
 * Runs one step of a FormView's touch processing per message, chosen by touchProcessMode. Mode 1
 * calls initTouchProcessor; mode 2 starts a thread running the FormView itself and moves to mode
 * 3; mode 3 resolves the pendingActions queue into one form action. In mode 3 the highest queued
 * code wins, the queue is cleared, and the matching FormView method runs. Afterwards the form
 * navigator is launched if a 795 code was queued, and endTouchProcess is called otherwise. The
 * handler shares busyFlag, formState, pageState, asteriskFields and the mode counter with the
 * FormView.
 */
package com.quanolin.psoho;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.Map;

/**
 * Runs the touch processor steps of a FormView and resolves its pending form actions.
 */
class TouchProcessHandler extends Handler {
    
    final FormView formViewInstance;
    
    TouchProcessHandler (FormView formViewReference) {
        formViewInstance = formViewReference;
    }
    
    @Override
    public void handleMessage(Message handlerMessage) {
        AppUtils.logMessage (3, "STARTING: handler, touch_process_mode: "+ formViewInstance.touchProcessMode, FormView.logContext);
        try {
            if (formViewInstance.touchProcessMode == 1) {
                formViewInstance.initTouchProcessor("handlemessage.touch_process_mode==1");
            } else if (formViewInstance.touchProcessMode == 2) {
                // Restart instead of starting the worker thread while busy, unless the action type is 101
                boolean abortTouchProcessor = ((formViewInstance.busyFlag!=0) && formViewInstance.formState.progressPercent != 101) ;

                // Busy means busyFlag is non-zero; when progressPercent is 101, the thread is
                // started even while busy.
                if (abortTouchProcessor) {
                    formViewInstance.restartTouchProcessor(true);
                } else {
                    // The mode is set to 3 before the thread starts, so it is already 3 when the
                    // thread runs.
                    formViewInstance.touchProcessMode = formViewInstance.touchProcessMode + 1;
                    AppUtils.logMessage (3, "THREADSTART_HANDLER2_to_3: "+ formViewInstance.touchProcessMode +", "+formViewInstance.threadState , FormView.logContext);
                    Thread thread1 = new Thread(formViewInstance);
                    thread1.start();
                }
            } else if (formViewInstance.touchProcessMode == 3) { // Do action
                boolean hasAsteriskFields = false;
                boolean refreshFormDefault = true;
                // 800 is the default: an empty queue, or one holding only codes at or below 800
                // apart from 795, resolves to the 800 branch with an empty key.
                int actionToDo = 800;
                String actionKey = "";

                // Pick the highest pending action; 795 only marks asterisk fields
                Iterator iterator = formViewInstance.pendingActions.entrySet().iterator();
                // Only a strictly higher code replaces the current one, so among equal codes the
                // first one met keeps its key. For example, with 795, 807 and 825 queued,
                // actionToDo ends as 825 and hasAsteriskFields as true.
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    if ((int) entry.getValue() == 795) {
                        hasAsteriskFields = true;
                    } else if (actionToDo < ((int) entry.getValue())) {
                        AppUtils.logMessage (3, "hitme!", FormView.logContext);
                        actionToDo = ((int) entry.getValue());
                        actionKey = entry.getKey().toString();
                    }
                }
                // Clear Pending Actions Queue
                formViewInstance.pendingActions.clear();
                AppUtils.logMessage (3, "ACTION KEY IS: "+actionKey+", actiontodo: "+actionToDo, FormView.logContext);
                // 801 behaves like 800 but first clears pending state with clearPending.
                if (actionToDo==800 || actionToDo==801)
                {
                    if (actionToDo == 801) { formViewInstance.clearPending(); }
                    boolean autoSwitched;
                    // An isSyncing flag is consumed here and marks the switch as automatic.
                    if (formViewInstance.formState.isSyncing) {
                        formViewInstance.formState.isSyncing = false;
                        autoSwitched = true;
                    } else {
                        autoSwitched = false;
                    }
                    // A set skipRefresh is consumed and leaves the refresh on. Otherwise the page
                    // refreshes only after an automatic switch, so isSyncing false with
                    // skipRefresh false gives no refresh.
                    if (formViewInstance.skipRefresh) {
                        formViewInstance.skipRefresh = false;
                    } else {
                        refreshFormDefault = autoSwitched;
                    }
                    formViewInstance.runFormAction (FormView.logContext,"","TOUCH_PROCESS_MODE==3 . form action resolve rec refresh page", true, false , refreshFormDefault, false);
                    // Only some branches reset the mode to 0: 800/801, 807, 815, 805, the
                    // reverting path of 810 and 820 with asterisk fields; the others leave it as
                    // set.
                    formViewInstance.touchProcessMode = 0;

                } else if (actionToDo == 807) {
                    formViewInstance.performAction();
                    formViewInstance.touchProcessMode = 0;
                } else if (actionToDo == 830) {
                    // 830 refreshes the form without running a form action.
                    formViewInstance.refreshForm();
                } else if (actionToDo==815) {
                    formViewInstance.clearPending();
                    formViewInstance.runFormAction(FormView.logContext,"","TOUCH_PROCESS_MODE==3 . form action resolve rec prev page",true, false, true, false);
                    formViewInstance.touchProcessMode = 0;
                } else if (actionToDo==805) {                                
                    // 805 runs the form action with the last flag set, which the 810 and 820 paths
                    // also set when asterisk fields exist.
                    formViewInstance.runFormAction(FormView.logContext,"","TOUCH_PROCESS_MODE==3 . FORM_ACTION_RESOLVE_RECOMMENDATION_REFRESH_PAGE_WITH_REDSQUARES",true, false, false, true);
                    formViewInstance.touchProcessMode = 0;
                } else if (actionToDo == 810) { 
                        AppUtils.logMessage (3, "hashasteriskfired.size: "+formViewInstance.asteriskFields.size(), FormView.logContext);
                        // Reverting needs at least one asterisk field and a survey status other
                        // than "1". Otherwise pending state is cleared, and the method returns
                        // before the navigator or endTouchProcess tail.
                        if (
                            formViewInstance.asteriskFields.size()>0 
                            && !AppUtils.getCurrentSurveyStatus(FormView.logContext, formViewInstance.formState,"").equals("1")
                        ) {                    
                            String pageToRevertTo = AppUtils.getPageNumberToRevertTo(FormView.logContext, formViewInstance.formState,formViewInstance.formState.subjectVisitSurveyId, false, "form_action_resolve_recommendation_next_page");
                            // A non-numeric revert page falls back to "0", so pageIndex is set to
                            // a number.
                            if (!AppUtils.isNumeric(pageToRevertTo)) { pageToRevertTo = "0"; AppUtils.logMessage(3, "EXCEPTION, revert is not a number",FormView.logContext); }
                            formViewInstance.formState.pageIndex = pageToRevertTo;
                            formViewInstance.runFormAction(FormView.logContext,"","TOUCH_PROCESS_MODE==3 . form action resolve rec next page asterisk block",true, false, true, true);
                            formViewInstance.touchProcessMode = 0;
                        } else {
                            formViewInstance.clearPending();
                            return;
                        }
                
                } else if (actionToDo == 820) {                            
                    // Submission goes ahead only when no asterisk fields remain; when some exist,
                    // the form action runs instead.
                    if (formViewInstance.asteriskFields.size()>0)
                    { 
                        formViewInstance.runFormAction(FormView.logContext,"","TOUCH_PROCESS_MODE==3 . form action resolve rec submit",true, false, false, true);
                        formViewInstance.touchProcessMode = 0;
                    }
                    else {
                        AppUtils.logMessage(3, "A.MAIN SUBMIT BRANCH STARTING", FormView.logContext);
                        // Codes 101, 102 and 103 are passed to submitWithAction, 100 refreshes the
                        // form, and any other code is only logged.
                        int whatToDo = formViewInstance.getWhatToDo();
                        if (whatToDo==100) {
                            AppUtils.logMessage(3, "whattodo: REFRESH FORM" , FormView.logContext);
                            formViewInstance.refreshForm();
                        } else if (whatToDo == 101) {
                            AppUtils.logMessage(3, "whattodo: SAVECLOSE" , FormView.logContext);
                            formViewInstance.submitWithAction(whatToDo);
                        } else if (whatToDo == 103) {
                            AppUtils.logMessage(3, "whattodo: SAVECLOSEWITHKIOSKEXIT" , FormView.logContext);
                            formViewInstance.submitWithAction(whatToDo);
                        } else if (whatToDo == 102) {
                            AppUtils.logMessage(3, "whattodo: PRINTONSUBMIT" , FormView.logContext);
                            formViewInstance.submitWithAction(whatToDo);
                        } else {
                            AppUtils.logMessage(3, "exception tbw branch check tyty555" , FormView.logContext);
                        }
                    }
                    
                } else if (actionToDo == 825) {
                    AppUtils.logMessage(3, "B.MAIN SUBMIT BRANCH STARTING" , FormView.logContext);
                    int whatToDo = formViewInstance.getWhatToDo();
                    // A survey attribute printonsubmit equal to "1" overrides whatToDo with 102.
                    // The form-complete listeners queue 825 after moving to the next page.
                    if (formViewInstance.pageState.surveyAttributes.containsKey("printonsubmit") 
                        && formViewInstance.pageState.surveyAttributes.get("printonsubmit").equals("1")
                        ) {
                        whatToDo = 102;
                    }
                    AppUtils.logMessage(3, "WHATTODO: "+whatToDo , FormView.logContext);
                    formViewInstance.submitMode = 1;
                    formViewInstance.submitWithAction(whatToDo);
                    
                } else if (actionToDo == 899) {                            
                    formViewInstance.clearPending();
                    String formId = AppUtils.getNextSvsIdToRotate(FormView.logContext, formViewInstance.formState);
                    // Unless formStatus is "1", "6" or "7", the switch targets the current
                    // subjectVisitSurveyId instead of the next one.
                    if (!formViewInstance.formStatus.equals("1") && !formViewInstance.formStatus.equals("6") && !formViewInstance.formStatus.equals("7"))
                    {
                        AppUtils.logMessage(3, "ABORTING NEXT FORM AUTOSWITCH BECAUSE STATUS NOT 1, 6 NOR 7", FormView.logContext);
                        formId = formViewInstance.formState.subjectVisitSurveyId;
                    }
                    // A successful switch sets isSyncing, the flag the 800 branch consumes; the
                    // form is refreshed whether or not the switch succeeds.
                    if (AppUtils.smartSwitchByVisitSurveyId(formViewInstance.formState, "", formId,FormView.logContext,"VFN.handler.FORM_ACTION_RESOLVE_RECOMMENDATION_NEXT_FORM")) {
                        formViewInstance.formState.isSyncing = true;
                        formViewInstance.formState.isOffline = false;
                        formViewInstance.formState.hasUpdates = true;
                        formViewInstance.formState.isReady = false;
                    } else { 
                        AppUtils.logMessage(3, "b.no further action allow reload passthru", FormView.logContext);
                    }
                    formViewInstance.refreshForm();
                } else if (actionToDo == 925) {
                    // 925 forces an exit and submits with code 101.
                    formViewInstance.forceExit = true;
                    formViewInstance.submitMode = 1;
                    formViewInstance.submitWithAction(101);
                    
                } else {
                    AppUtils.logMessage(3, "new actiontodo to implement" , FormView.logContext);
                }
                
                // A queued 795 sends control to the form navigator after clearing pending state;
                // endTouchProcess runs only when no 795 was queued. An exception anywhere in mode
                // 3 skips this tail.
                if (hasAsteriskFields) {
                    AppUtils.logMessage (3, "maybe now is a good time to launch form navigator", FormView.logContext);
                    formViewInstance.clearPending();
                    formViewInstance.launchFormNavigator();
                } else {
                    formViewInstance.endTouchProcess();
                }
            }

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), FormView.logContext);
            e.printStackTrace();
        }

    }
    
}
