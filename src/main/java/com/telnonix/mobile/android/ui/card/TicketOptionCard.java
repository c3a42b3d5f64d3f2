package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.TicketOption;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * Card showing one ticket option's name. The option must be set through setTicketOption before the
 * card's inner views are set up, since setup reads it without a null check.
 */
public class TicketOptionCard extends BaseCard {

    private static final String TAG = LogUtils.makeLogTag(TicketOptionCard.class);

    protected TextView mOptionName;

    private TicketOption ticketOption;

    public TicketOption getTicketOption() {
        return ticketOption;
    }

    public void setTicketOption(TicketOption ticketOption) {
        this.ticketOption = ticketOption;
    }

    public TicketOptionCard(Context context) {
        this(context, R.layout.ticket_option_card_inner_content);
    }

    public TicketOptionCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        // Recuperamos los textbox
        mOptionName = (TextView) parent.findViewById(R.id.option_name);

        // A null name leaves whatever text the layout already holds.
        if(ticketOption.getName() != null) {
            mOptionName.setText(ticketOption.getName());
        }
    }
}
