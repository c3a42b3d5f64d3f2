/*
 * Shows a POS ticket built from a call to action: its title, creation date, branch, products and
 * status. The flag set by setMultipleProducts decides whether the product line shows the single
 * product or a comma-joined list of every named product. The call to action and the flag must both
 * be set before setup. Each field is written only when present, so a missing value leaves its
 * view's earlier text.
 */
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
 * A class to represent a POS ticket card to be displayed in a View
 * 
 */
public class MyPosCard extends BaseCard {

    protected TextView mProduct;
    protected TextView mTicketDate;
    protected TextView mTicketBranch;
    protected TextView mTicketName;

    private TextView mTicketStatus;
    /**
     * False by default, so the single product is shown unless the caller switches to the list.
     */
    private boolean multipleProducts;

    public MyPosCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void setMultipleProducts(boolean value) {
        multipleProducts = value;
    }

    private CallToAction callToAction;

    public void setCallToAction(CallToAction callToAction) {
        this.callToAction = callToAction;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        mTicketDate = (TextView) parent.findViewById(R.id.ticket_date);
        mTicketName = (TextView) parent.findViewById(R.id.ticket_message);
        mTicketBranch = (TextView) parent.findViewById(R.id.ticket_store);
        mProduct = (TextView) parent.findViewById(R.id.ticket_product);
        mTicketStatus = (TextView) parent.findViewById(R.id.ticket_status);

        if (callToAction.getTitle() != null)
            mTicketName.setText(callToAction.getTitle());

        if (callToAction.getCreatedAt() != null) {
            // Example output: "Mon, 3 Feb 2014 2:05 PM". h is the 12-hour clock, so the AM/PM
            // marker tells morning from afternoon.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy h:mm aaa");
            // No locale or time zone is passed, so the device defaults decide the day and month
            // names and the clock time.
            String dateString = sdf.format(callToAction.getCreatedAt());

            mTicketDate.setText(dateString);
        }

        if (callToAction.getBranch() != null && callToAction.getBranch().getName() != null)
            mTicketBranch.setText(callToAction.getBranch().getName());

        if (!multipleProducts) {

            if (callToAction.getProduct() != null)
                mProduct.setText(callToAction.getProduct().getName());

        } else {

            // An empty list still sets the product text, to an empty string.
            if (callToAction.getProducts() != null) {


                StringBuilder textBuilder = new StringBuilder();
                for (Product product : callToAction.getProducts()) {
                    if (product.getName() != null) {
                        // The builder is empty only before the first name is added, so commas go
                        // only between names. For example, products A, one with no name, and C
                        // give "A,C" with no space.
                        if (textBuilder.toString().equals("")) {

                            textBuilder.append(product.getName());
                        } else {

                            textBuilder.append(",");
                            textBuilder.append(product.getName());
                        }
                    }

                }

                mProduct.setText(textBuilder.toString());
            }

        }

        if (callToAction.getStatus() != null)
            mTicketStatus.setText(callToAction.getStatus());
    }

}
