/*
 * Fills a card from the iSpy set through setiSpy. When the inner views are bound, it shows the
 * relative creation time, the principle name and the message. If the iSpy has a ticket with a
 * status, it also shows that status's name beside a circle tinted by the status position. setiSpy
 * must be called before setupInnerViewElements runs, because that method reads the iSpy without a
 * null check.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Ticket;
import com.telnonix.mobile.android.model.TicketStatus;
import com.telnonix.mobile.android.model.iSpy;

public class iSpyCard extends BaseCard {

    // ////
    // Instance variables///
    private iSpy ispy;

    // //
    // UI Elements///
    protected TextView miSpyDate;
    protected TextView miSpyPrinciple;
    protected TextView miSpyMessage;
    protected TextView mTicketStatusName;
    protected LinearLayout mTicketStatusNameContainer;
    protected View mTicketStatusCircle;

    public iSpy getiSpy() {
        return ispy;
    }

    public void setiSpy(iSpy ispy) {
        this.ispy = ispy;
    }

    public iSpyCard(Context context) {
        this(context, R.layout.ispy_card_inner_content);
    }

    public iSpyCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        miSpyDate = (TextView) parent.findViewById(R.id.ispy_date);
        miSpyPrinciple = (TextView) parent.findViewById(R.id.ispy_principle);
        miSpyMessage = (TextView) parent.findViewById(R.id.ispy_message);
        mTicketStatusName = (TextView) parent.findViewById(R.id.ticket_status_name);
        mTicketStatusNameContainer = (LinearLayout) parent.findViewById(R.id.ticket_status_name_container);
        mTicketStatusCircle =  parent.findViewById(R.id.ticket_status_circle);

        // Abbreviated relative span to one-second resolution, measured against the clock at bind
        // time; a null date leaves the view's text as the layout set it.
        if (ispy.getCreatedAt() != null) {
            long createdAtTimeMillis = ispy.getCreatedAt().getTime();
            miSpyDate.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis, System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        }
        if (ispy.getPrinciple() != null && ispy.getPrinciple().getName() != null) {
            miSpyPrinciple.setText(ispy.getPrinciple().getName());
        }
        if (ispy.getMessage() != null) {
            // An empty message shows the placeholder, while a null message leaves the view
            // untouched.
            miSpyMessage.setText(ispy.getMessage().equals("") ? "No description" : ispy.getMessage());
        }
        if(ispy.getTicket() != null) {
            //Set the status based on the ticket that was assigned to the iSpy
            if(ispy.getTicket().getStatus() != null) {
                mTicketStatusNameContainer.setVisibility(View.VISIBLE);
                TicketStatus tStatus= ispy.getTicket().getStatus();
                // An empty status name keeps whatever text the layout already holds.
                if(tStatus.getName().length() > 0) {
                    mTicketStatusName.setText(tStatus.getName());
                }
                //Set color of circle
                GradientDrawable circle = (GradientDrawable) mTicketStatusCircle.getBackground();
                // The circle's background must be a GradientDrawable for the cast above to
                // succeed; the unboxed status position selects the tint through
                // Ticket.getColorForStatus.
                circle.setColor(Ticket.getColorForStatus(tStatus.getPosition().intValue()));
            }

        }  else {
            // The status row is hidden only when there is no ticket; a ticket with a null status
            // leaves the row's visibility unchanged.
            mTicketStatusNameContainer.setVisibility(View.GONE);
        }
    }
}
