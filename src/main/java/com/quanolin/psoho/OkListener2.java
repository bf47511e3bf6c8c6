/*
 * Click handler for ReasonDialog's OK button. It reads the reason, username and signature through
 * ReasonDialog.getFieldText. When all three are non-empty it reports them to the listener and
 * dismisses. Otherwise it shows a toast naming the empty ones and leaves the dialog open.
 */
package com.quanolin.psoho;

import android.view.View;
import android.widget.Toast;

class OkListener2 implements android.view.View.OnClickListener
{
	final ReasonDialog parentClass;

	OkListener2(ReasonDialog containerObject) 
	{
		parentClass = containerObject;
	}

	public void onClick(View view) 
	{
		// Collects the labels of the empty fields, separated by commas: with username and
		// signature empty it becomes "Username, Signature".
		String refCat = "";
		boolean noProblems = true;
		String tcomment = parentClass.getFieldText("comment");
		String tuser = parentClass.getFieldText("user");
		String tsign = parentClass.getFieldText("sign");
		//0. check required fields
			if (tcomment.length() == 0)
			{
				if (refCat.length() == 0)
				{
					refCat = "Comment";
				}
				else
				{	
					refCat += ", Reason/Comment";
				}
				noProblems = false;
			}
			if (tuser.length() == 0)
			{
				if (refCat.length() == 0)
				{
					refCat = "Username";
				}
				else
				{	
					refCat += ", Username";
				}
				noProblems = false;
			}
			if (tsign.length() == 0)
			{
				if (refCat.length() == 0)
				{
					refCat = "Signature";
				}
				else
				{	
					refCat += ", Signature";
				}
				noProblems = false;
			}
		if (noProblems)
		{
  		    // The result takes the form "[OK]|reason|user|signature", with the signature as
  		    // StrokeCanvasView.serialize returns it.
  		    parentClass.listener.onResult("[OK]|" + tcomment + "|" + tuser + "|" + tsign);
  		    parentClass.dismiss();
		}
		else
		{
			Toast.makeText(parentClass.context, "The following are required: \n" + refCat , Toast.LENGTH_SHORT).show();
		}
	}
}
