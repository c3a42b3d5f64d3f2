/*
 * Fills a card's inner layout with one Application's number, current status, product and start
 * date. setupInnerViewElements runs the superclass setup first, then looks up the four text views
 * in the parent and writes each application field that is not null into its view. The application
 * must be set through setApplication before the views are set up, because it is read with no null
 * check. A null field leaves whatever text its view already holds.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Application;
import com.telnonix.mobile.android.util.DateUtils;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * A class to represent an Application card to be displayed in a View
 * 
 */
public class ApplicationCard extends BaseCard {

	private static final String TAG=LogUtils.makeLogTag(ApplicationCard.class);
	
	protected TextView mApplicationStatus;
	protected TextView mApplicationName;
	protected TextView mApplicationProduct;
	protected TextView mApplicationDate;
	private Application application;
	

	/**
	 * Statuses are compared without regard to case, so a status such as "activated" also matches.
	 */
	private static final String FINAL_APPROVAL = "Final Approval";
	private static final String ACTIVATED = "Activated";
	private static final String FIRST_PURCHASE = "First Purchase";

	public Application getApplication() {
		return application;
	}


	public void setApplication(Application application) {
		this.application = application;
	}


	public ApplicationCard(Context context) {
		this(context, R.layout.card_application_inner_content);
	}


	public ApplicationCard(Context context, int innerLayout) {
		super(context, innerLayout);

	}


	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
		
		mApplicationName = (TextView) parent.findViewById(R.id.application_name);
		mApplicationStatus = (TextView) parent.findViewById(R.id.application_status);
		mApplicationProduct = (TextView) parent.findViewById(R.id.application_product);
		mApplicationDate = (TextView) parent.findViewById(R.id.application_date);
		
		// Set the default color.
		mApplicationStatus.setTextColor(this.getContext().getResources().getColor(R.color.theme_primary_color));
		
		if (application.getApplicationNumber() != null){
			mApplicationName.setText(String.valueOf(application.getApplicationNumber()));
		}
		
		if (application.getCurrentStatus() != null){
			
			// If the status is one of these three, display it in a different colour.
			if (application.getCurrentStatus().equalsIgnoreCase(FINAL_APPROVAL) || application.getCurrentStatus().equalsIgnoreCase(ACTIVATED) || application.getCurrentStatus().equalsIgnoreCase(FIRST_PURCHASE)){
				// This runs after the default colour is set at the top of the method, so it
				// replaces that colour only for these statuses; every other status keeps the theme
				// colour.
				mApplicationStatus.setTextColor(this.getContext().getResources().getColor(R.color.custom_progress_bar_color));
			}
			
			mApplicationStatus.setText(application.getCurrentStatus());
		}
		
		if (application.getProduct() != null){
			mApplicationProduct.setText(application.getProduct());
		}
		
		if (application.getApplicationStart() != null){
			// Formatted by the app's own DateUtils.newFormatDate, not by Android's DateUtils.
			mApplicationDate.setText(DateUtils.newFormatDate(application.getApplicationStart()));
		}
	}
	
}
