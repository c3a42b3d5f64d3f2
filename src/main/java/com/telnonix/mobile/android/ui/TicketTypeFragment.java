/*
 * Lists ticket categories, fetched in the background, as tappable cards, one per category, and
 * passes a tap to the host activity as a category id, name and action string. onAttach requires
 * the host to implement OnTicketTypeFragmentListener. onActivityCreated finds the card container
 * and spinner in the activity's layout and starts the query. The callback appends one inflated
 * card view per category and then hides the spinner, whether the query succeeded or not.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToActionCategory;
import com.telnonix.mobile.android.ui.card.ItemSelectCard;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.List;

/**
 * Ticket Type fragment shows user options to select a ticket type
 */

public class TicketTypeFragment extends BaseFragment {

       /**
        * Reassigned for each category in the loop; each click listener uses its own captured
        * category, not this field.
        */
       private ItemSelectCard chooseTicketType;
       private LinearLayout lineLayout;
       private LinearLayout lineLoaderLayout;

       /**
        * Implemented by the host activity and checked in onAttach.
        */
       public interface OnTicketTypeFragmentListener {
              /** Called by TicketTypeFragment when a ticket type card is selected */
              public void ticketClick(String categoryId, String categoryName, String categoryAction);
       }

       OnTicketTypeFragmentListener mCallback;


       public StoreTabPageFragment.OnStoreTabClickListener mStoreTabListener;


       public void setCallback(StoreTabPageFragment.OnStoreTabClickListener callback) {
              this.mStoreTabListener = callback;
       }

       // Inflate the fragment layout from XML
       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
              // The view is not attached to the container here because the fragment manager
              // attaches it.
              return inflater.inflate(R.layout.fragment_ticket_type, container, false);
       }

       @Override
       public void onAttach(Activity activity) {
              super.onAttach(activity);
              // This makes sure that the container activity has implemented
              // the callback interface. If not, it throws an exception
              try {
                     // A host that does not implement the listener fails here with a message
                     // naming the activity.
                     mCallback = (OnTicketTypeFragmentListener) activity;
              } catch (ClassCastException e) {
                     throw new ClassCastException(activity.toString()
                             + " must implement OnTicketTypeFragmentListener");
              }
       }

       @Override
       public void onActivityCreated(Bundle savedInstanceState) {
              super.onActivityCreated(savedInstanceState);
              // Both containers are found in the activity's hierarchy, so those ids must be in its
              // layout at this point.
              lineLayout = (LinearLayout) getActivity().findViewById(R.id.line1);
              lineLoaderLayout = (LinearLayout) getActivity().findViewById(R.id.progress_status);

              // The cards are created only in this callback, so the list is empty until the query
              // returns.
              CallToActionCategory.findInBackground(new FindCallback<CallToActionCategory>() {
                     @Override
                     public void done(List<CallToActionCategory> list, ParseException e) {
                            // the list is null when the query failed
                            if (list != null) {
                                   // Cards are added to the container in the order the list
                                   // returns them.
                                   for (final CallToActionCategory callToActionCategory : list) {


                                          chooseTicketType = new ItemSelectCard(getActivity());
                                          chooseTicketType.setImageResId(R.drawable.category);
                                          chooseTicketType.setLabel(callToActionCategory.getCategoryName());
                                          chooseTicketType.setOnClickListener(new Card.OnCardClickListener() {
                                                 @Override
                                                 public void onClick(Card card, View view) {
                                                        // get category
                                                        String categoryAction = "";
                                                        // The action string is filled only when
                                                        // getCategoryAction returns 0. For any other value
                                                        // the listener gets an empty string.
                                                        if(callToActionCategory.getCategoryAction()==0){
                                                               categoryAction = callToActionCategory.getCategoryActionValue();
                                                        }
                                                        // The category's object id is passed along with its
                                                        // name and action string.
                                                        mCallback.ticketClick(callToActionCategory.getObjectId().toString(), callToActionCategory.getCategoryName(), categoryAction);

                                                 }
                                          });



                                          // If the fragment was detached before the callback, no
                                          // card view is added.
                                          if (getActivity() != null) {

                                                 // Inflated with a null parent, so the root's layout_
                                                 // attributes in that XML are not applied;
                                                 // lineLayout.addView then uses its own default
                                                 // parameters.
                                                 View v = getActivity().getLayoutInflater().inflate(R.layout.card_ticket_type_list, null);
                                                 CardView ticketType = (CardView) v.findViewById(R.id.ticketType);
                                                 ticketType.setCard(chooseTicketType);
                                                 lineLayout.addView(v);

                                          }
                                   }
                            }

                            // The spinner is hidden after a failed, empty or successful query.
                            lineLoaderLayout.setVisibility(View.GONE);
                     }
              });

       }

       @Override
       public int getTitleResourceId() {
              // String resource used as the screen title.
              return R.string.title_ticket_type;
       }


       @Override
       public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
       }

}
