/*
 * Routes the answer from a keyboard yes/no prompt for a HeaderFragment. A cancelling or negative
 * answer calls restoreScreen on the hosting activity, which must be a Default; any other answer
 * continues the exit after the data-saved prompt.
 */
package com.quanolin.psoho;

class KeyboardYesNoListener implements ChoiceCallback {
    
    final HeaderFragment haf;
    
    KeyboardYesNoListener(HeaderFragment haf) {
        this.haf = haf;
    }

    @Override
    public void onChoice(String choice) {
        AppUtils.logMessage(3,"yheader.OnReadyListenerForKeyboardYesNo.start",haf.c);
        // Matching looks for substrings and ignores case, so an answer such as "Not now" also
        // counts as a no.
        if (choice.equals("[CANCEL]") || choice.toLowerCase().contains("no") || choice.toLowerCase().contains("return") || choice.toLowerCase().contains("cancel") || choice.toLowerCase().contains("stay") )
        {    
            AppUtils.logMessage(3,"yheader.OnReadyListenerForKeyboardYesNo.cancel/no/return",haf.c);        
            Default d2 = (Default) haf.getActivity();
            d2.restoreScreen("KeyboardYesNo");
        }
        else
        { 
            haf.continueToExitFromDataIsSavedPrompt();
        }
    }
}
