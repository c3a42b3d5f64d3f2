package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Correspondence;

/**
 * Utility class to get compliance information from Compliance object
 */

public class ComplianceUtils {



    /**
     * Allocates a specific compliance colour to the textView since compliance has
     * colour codes.
     * @param compliance
     * @param complianceMessage
     * @param context
     */
    static public void setComplianceColorForTextView(String compliance, TextView complianceMessage, Context context){

        // A null context leaves the colour unchanged; compliance itself must not be null, since
        // equals is called on it.
        if (context != null){

            // Values matching none of the four constants keep the text view's current colour.
            if (compliance.equals(Correspondence.COMPLIANCE_YES)) complianceMessage.setTextColor(context.getResources().getColor(R.color.compliance_feedback_yes));
            else if (compliance.equals(Correspondence.COMPLIANCE_NO)) complianceMessage.setTextColor(context.getResources().getColor(R.color.compliance_feedback_no));
            else if (compliance.equals(Correspondence.COMPLIANCE_OTHER)) complianceMessage.setTextColor(context.getResources().getColor(R.color.compliance_feedback_other));
            else if (compliance.equals(Correspondence.COMPLIANCE_NONE)) complianceMessage.setTextColor(context.getResources().getColor(R.color.compliance_feedback_none));
        }
    }
}
