/*
 * Sets up Parse once per process, before any activity runs. Every ParseObject model subclass is
 * registered, then the SDK is initialized against the server whose application id, client key and
 * URL come from string resources, with the local datastore switched on. Any code in the app that
 * queries, saves or pins Parse objects depends on this having run.
 */
package com.telnonix.mobile.android;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;
import com.telnonix.mobile.android.model.ActivationType;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.AgencyLabel;
import com.telnonix.mobile.android.model.AppBuild;
import com.telnonix.mobile.android.model.AppFunctionality;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.CallToActionCategory;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Document;
import com.telnonix.mobile.android.model.DropDownList;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.model.NotificationType;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.PrincipleAsset;
import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.PromotionType;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.model.Reason;
import com.telnonix.mobile.android.model.Region;
import com.telnonix.mobile.android.model.Retailer;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardAnswerType;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.model.Task;
import com.telnonix.mobile.android.model.TaskValue;
import com.telnonix.mobile.android.model.TaskValueCollection;
import com.telnonix.mobile.android.model.Team;
import com.telnonix.mobile.android.model.Ticket;
import com.telnonix.mobile.android.model.TicketOption;
import com.telnonix.mobile.android.model.TicketStatus;
import com.telnonix.mobile.android.model.TicketStatusComment;
import com.telnonix.mobile.android.model.Tier;
import com.telnonix.mobile.android.model.UserInformation;
import com.telnonix.mobile.android.model.UserTask;
import com.telnonix.mobile.android.model.iSpy;

/**
 * Starts Parse for the whole app: the server named by the string resources, the local datastore
 * (the screens pin objects) and every ParseObject subclass of the model package.
 */
public class TwoWayApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration must come before Parse.initialize, which is why the whole list precedes it;
		// the order within the list does not matter. Each class is mapped to the Parse class name
		// in its @ParseClassName annotation. Queries and fetches of that class then yield the
		// typed subclass, so getters such as Retailer.getName work.
		ParseObject.registerSubclass(ActivationType.class);
		ParseObject.registerSubclass(Agency.class);
		ParseObject.registerSubclass(AgencyLabel.class);
		ParseObject.registerSubclass(AppBuild.class);
		ParseObject.registerSubclass(AppFunctionality.class);
		ParseObject.registerSubclass(Branch.class);
		ParseObject.registerSubclass(CallToAction.class);
		ParseObject.registerSubclass(CallToActionCategory.class);
		ParseObject.registerSubclass(Checkin.class);
		ParseObject.registerSubclass(Checkout.class);
		// Registration covers objects the app creates on the device as well as those it reads,
		// such as the communications kept in the local datastore while offline.
		ParseObject.registerSubclass(Communication.class);
		ParseObject.registerSubclass(Correspondence.class);
		ParseObject.registerSubclass(Document.class);
		ParseObject.registerSubclass(DropDownList.class);
		ParseObject.registerSubclass(Notes.class);
		ParseObject.registerSubclass(Notification.class);
		ParseObject.registerSubclass(NotificationType.class);
		// Photo, Communication and iSpy are the types OfflineSyncHandler queries by class from the
		// local datastore; ParseQuery.getQuery(Class) needs them registered to resolve their class
		// names.
		ParseObject.registerSubclass(Photo.class);
		ParseObject.registerSubclass(Principle.class);
		ParseObject.registerSubclass(PrincipleAsset.class);
		ParseObject.registerSubclass(Product.class);
		ParseObject.registerSubclass(Promotion.class);
		ParseObject.registerSubclass(PromotionType.class);
		ParseObject.registerSubclass(Ranking.class);
		ParseObject.registerSubclass(Reason.class);
		ParseObject.registerSubclass(Region.class);
		ParseObject.registerSubclass(Retailer.class);
		ParseObject.registerSubclass(ScheduleTarget.class);
		ParseObject.registerSubclass(Scorecard.class);
		ParseObject.registerSubclass(ScorecardAnswer.class);
		ParseObject.registerSubclass(ScorecardAnswerType.class);
		ParseObject.registerSubclass(ScorecardBranchAnswer.class);
		ParseObject.registerSubclass(ScorecardBranchInstance.class);
		ParseObject.registerSubclass(ScorecardCategory.class);
		ParseObject.registerSubclass(ScorecardQuestion.class);
		ParseObject.registerSubclass(Staff.class);
		ParseObject.registerSubclass(Task.class);
		ParseObject.registerSubclass(TaskValue.class);
		ParseObject.registerSubclass(TaskValueCollection.class);
		ParseObject.registerSubclass(Team.class);
		ParseObject.registerSubclass(Ticket.class);
		ParseObject.registerSubclass(TicketOption.class);
		ParseObject.registerSubclass(TicketStatus.class);
		ParseObject.registerSubclass(TicketStatusComment.class);
		ParseObject.registerSubclass(Tier.class);
		ParseObject.registerSubclass(UserInformation.class);
		ParseObject.registerSubclass(UserTask.class);
		// A model class added to the package needs its own line here. Without one, objects of that
		// class are created as plain ParseObject, so casts to the subclass would fail.
		ParseObject.registerSubclass(iSpy.class);
		// enableLocalDataStore must be set at initialization for pin, unpin and fromLocalDatastore
		// queries, which the screens and OfflineSyncHandler use to keep work while offline. The
		// id, key and URL are read with getString, so pointing the app at another server means
		// changing those resources, not this code.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.enableLocalDataStore()
				.build());
	}
}
