package com.quanolin.psoho;

import android.view.View;

/**
 * Button 1 of QueryPreviewDialog opens the queried form, any other button cancels.
 */
class QueryPreviewClickListener implements View.OnClickListener {
	final QueryPreviewDialog dialog;

	QueryPreviewClickListener(QueryPreviewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 1) {
			dialog.openForm();
		} else {
			dialog.cancelPreview("button");
		}
	}
}
