/*
 * SMS command callback whose handler ignores every command it receives.
 */
package com.quanolin.psoho;

class NoOpListener2 implements SmsActionCallback {
	
	private final SyncDialog dialog;

	NoOpListener2(SyncDialog dialog) {		
		this.dialog = dialog;
	}

	@Override
	public void onCommand(String secretcommand) {	          
		//intentionally does nothing
	}
}
