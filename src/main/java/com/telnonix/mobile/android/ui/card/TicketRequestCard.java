package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Product;

import java.text.SimpleDateFormat;

/**
 * Card summarising a call to action: title, creation date, branch and product. The call to action
 * must be set before setup runs.
 */
public class TicketRequestCard extends BaseCard {

    protected TextView mTicketName;
    protected TextView mTicketBranch;
    protected TextView mProdcut;
    protected TextView mTicketDate;
    private CallToAction callToAction;
    protected String mNoPorductValue = "";
    private boolean multiPorducts;

    public void setNoPorductValue(String mNoPorductValue) {
        this.mNoPorductValue = mNoPorductValue;
    }

    public void setCallToAction(CallToAction callToAction) {
        this.callToAction = callToAction;
    }

    public CallToAction getCallToAction() {
        return callToAction;
    }

    public TicketRequestCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void setMultiPorducts(boolean multiPorducts) {
        this.multiPorducts = multiPorducts;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Recuperamos los textbox
        mTicketDate = (TextView) parent.findViewById(R.id.ticket_date);
        mTicketName = (TextView) parent.findViewById(R.id.ticket_message);
        mTicketBranch = (TextView) parent.findViewById(R.id.ticket_store);
        mProdcut = (TextView) parent.findViewById(R.id.ticket_product);

        // Each field is set only when present, so missing values keep the layout's default text.
        if (callToAction.getTitle() != null) {
            mTicketName.setText(callToAction.getTitle());
        }
        if (callToAction.getCreatedAt() != null) {
            // Example output: "Tue, 3 Mar 2015 02:05 PM". hh is the 12-hour clock, matching the
            // marker that aaa adds. The default locale sets the day and month names.
            SimpleDateFormat targetFormat = new SimpleDateFormat("EEE, d MMM yyyy hh:mm aaa");
            String formattedDate = targetFormat.format(callToAction.getCreatedAt());
            mTicketDate.setText(formattedDate);
        }

        if (callToAction.getBranch() != null && callToAction.getBranch().getName() != null) {
            mTicketBranch.setText(callToAction.getBranch().getName());
        }

        // With several products the list is used and the single product is ignored. Without them
        // it is the other way round.
        if (!multiPorducts) {
            if (callToAction.getProduct() != null && callToAction.getProduct().getName() != null) {
                mProdcut.setText(callToAction.getProduct().getName());
            } else {
                // Builds the placeholder from the set suffix. If none is set it reads just "No ".
                mProdcut.setText("No " + mNoPorductValue);
            }
        } else {
            if (callToAction.getProducts() != null) {
                StringBuilder productNames = new StringBuilder();

                for (Product prod : callToAction.getProducts()) {
                    // Only the first name goes in without a comma, so the names come out as
                    // "A,B,C". A product without a name is left out. An empty list shows an
                    // empty string, not the placeholder.
                    if (prod.getName() == null) {
                        continue;
                    }
                    if (productNames.toString().equals("")) {
                        productNames.append(prod.getName());
                    } else {
                        productNames.append(",").append(prod.getName());
                    }
                }
                mProdcut.setText(productNames.toString());
            } else {
                mProdcut.setText("No " + mNoPorductValue);
            }
        }
    }
}
