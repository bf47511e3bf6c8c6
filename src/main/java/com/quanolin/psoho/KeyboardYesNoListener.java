package com.quanolin.psoho;

class KeyboardYesNoListener implements ChoiceCallback {
    
    final HeaderFragment haf;
    
    private KeyboardYesNoListener(HeaderFragment haf) {
        this.haf = haf;
    }

    @Override
    public void onChoice(String choice) {
        StudyUtils.l(3,"yheader.OnReadyListenerForKeyboardYesNo.start",haf.context);
        if (choice.equals("[CANCEL]") || choice.toLowerCase().contains("no") || choice.toLowerCase().contains("return") || choice.toLowerCase().contains("cancel") || choice.toLowerCase().contains("stay") )
        {    
            StudyUtils.l(3,"yheader.OnReadyListenerForKeyboardYesNo.cancel/no/return",haf.context);        
            Default d2 = (Default) haf.getActivity();
            d2.restoreScreen("KeyboardYesNo");
        }
        else
        { 
            haf.continueToExit();
        }
    }
}
