/*
 * Runs a compliance question card: a grid of photo evidence, yes/no answer buttons, a comment box
 * and a sign button. Which of these show depends on the CallToAction's status, its resolved date
 * and how many photos exist. Bitmaps enter the grid through addPhoto, either from the caller or
 * from a background download chain that fetches stored Photo files one after another. Each added
 * photo enables yes/no and refreshes the grid. Clicks on yes, no and sign go first to listeners
 * set from outside, then push the comment text to the POSDetailActivity callback.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.ui.phone.POSDetailActivity;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class POSDetailComplianceCard extends BaseCard {

	protected TextView posQuestion;
	protected TextView photoEvidence;
	protected EditText commentText;
	protected TextView photoComment;
	protected View mResponseButtonsContainer;
	protected SpringButton mYesButton;
	protected SpringButton mNoButton;
	protected SpringButton mSignButton;
	protected ExpandableHeightGridView mGridView;
	protected RelativeLayout mPhotoContainer;
	protected ImageView captureImage;
	/**
	 * Bitmaps shown in the grid while the item is unresolved. Both constructors create the list,
	 * so it starts empty rather than null.
	 */
	private List<Bitmap> photos;
	public CallToAction callToAction;

	/**
	 * Dereferenced without a null check on every yes, no and sign click, so it must be set before
	 * the user can press those buttons.
	 */
	POSDetailActivity mCallback;
	private ImageAdapter imageAdapter;
	private String posQuestionLable = "";

	private View.OnClickListener mOnClickCaptureListener;
	private View.OnClickListener mOnClickSignListener;
	private View.OnClickListener mOnClickYesListener;
	private View.OnClickListener mOnClickNoListener;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public List<Bitmap> getPhotos() {
		return photos;
	}

	public CallToAction getCallToAction() {
		return callToAction;
	}

	public void setCallToAction(CallToAction callToAction) {
		this.callToAction = callToAction;
	}

	public void setMCallback(POSDetailActivity mCallback) {
		this.mCallback = mCallback;
	}

	public void setPhotos(List<Bitmap> photos) {
		this.photos = photos;
	}

	public void setOnClickCaptureListener(
			View.OnClickListener onClickCaptureListener) {
		this.mOnClickCaptureListener = onClickCaptureListener;
	}

	public void setOnClickYesListener(View.OnClickListener onClickYesListener) {
		this.mOnClickYesListener = onClickYesListener;
	}

	public void setOnClickNoListener(View.OnClickListener onClickNoListener) {
		this.mOnClickNoListener = onClickNoListener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}

	public void setOnClickSignListener(View.OnClickListener onClickSignListener) {
		this.mOnClickSignListener = onClickSignListener;
	}

	/**
	 * This constructor starts with an empty photos list, so getCount and the status checks in
	 * setupInnerViewElements can read it.
	 */
	public POSDetailComplianceCard(Context context, int innerLayout) {
		super(context, innerLayout);
		photos = new ArrayList<Bitmap>();

	}

	public POSDetailComplianceCard(Context context) {
		this(context, R.layout.card_pos_detail_compliance_inner_content);
		photos = new ArrayList<Bitmap>();

	}

	public void setPosQuestionLable(String posQuestionLable) {
		this.posQuestionLable = posQuestionLable;
	}

	/**
	 * callToAction and its status must be non-null before this runs; the ImageAdapter constructor
	 * and the status check both read them. Views are bound first, then the adapter and listeners
	 * are attached, then visibility is set.
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, final View view) {

		super.setupInnerViewElements(parent, view);
		// Retrieve the references to the different items
		mYesButton = (SpringButton) parent.findViewById(R.id.yes_button);
		mNoButton = (SpringButton) parent.findViewById(R.id.no_button);
		mSignButton = (SpringButton) parent.findViewById(R.id.sign_button);
		captureImage = (ImageView) parent.findViewById(R.id.capture_image);
		mPhotoContainer = (RelativeLayout) parent
				.findViewById(R.id.photo_holder);
		mGridView = (ExpandableHeightGridView) parent
				.findViewById(R.id.photo_grid);
		posQuestion = (TextView) parent.findViewById(R.id.pos_question);
		photoEvidence = (TextView) parent.findViewById(R.id.photo_evidence);
		mResponseButtonsContainer = parent
				.findViewById(R.id.response_buttons_container);
		commentText = (EditText) parent.findViewById(R.id.comment_text);
		photoComment = (TextView) parent.findViewById(R.id.photo_description);

		// Attach listeners and adapters to the different elements
		imageAdapter = new ImageAdapter(getContext());
		mGridView.setAdapter(imageAdapter);
		mGridView.setExpanded(true);
		// The caller's listener object is passed directly, so setOnItemClickListener only has an
		// effect if it is called before this setup.
		mGridView.setOnItemClickListener(mOnItemClickListener);
		// These wrappers read the outside listener fields at click time, so the matching setters
		// work even after setup.
		mYesButton.setOnClickListener(mYesListener);
		mNoButton.setOnClickListener(mNoListener);
		mSignButton.setOnClickListener(mSignClickListener);
		captureImage.setOnClickListener(captureImageListener);

		// Set the question item from Data
		posQuestion.setText(posQuestionLable);
		// Logic to display Photo clicking or recording buttons.
		// Three Scenarios: 1 - POS Completed
		if (!callToAction.getStatus().equals("COMPLETED")) {
			// 2 - POS In Progress - Almost done
			if ((callToAction.getPhotos() != null && callToAction.getPhotos()
					.size() >= 3) || photos.size() >= 3) {
				// This runs for any status other than COMPLETED. Capture is hidden once the stored
				// list or the local list already holds three or more photos.
				captureImage.setVisibility(View.GONE);
			} else if ((callToAction.getPhotos() != null && callToAction
					.getPhotos().size() == 0) || photos.size() == 0) {
				// 3 - POS In Progress - Not Started yet
				mYesButton.setEnabled(false);
				// This branch is used when either list is empty. For example, with two stored
				// photos and no local bitmaps yet, the buttons start disabled, and addPhoto
				// enables them again as the downloads arrive.
				mNoButton.setEnabled(false);
			}
			// Get POS photo
			if (callToAction.getPhotos() != null) {
				if (callToAction.getPhotos().size() > 0) {
					// Starts the download chain at the first stored photo; the comment box is
					// prefilled from that photo's description.
					getPOSPhoto(0);
					commentText.setText(callToAction.getPhotos().get(0)
							.getDescription());
				}
			}
			/** Display Sign button **/
			Date resolved = callToAction.getResolvedAt();
			// A resolved item drops the question and the yes/no answer and offers only the sign
			// button.
			if (resolved != null) {
				mResponseButtonsContainer.setVisibility(View.GONE);
				posQuestion.setVisibility(View.GONE);
				mYesButton.setVisibility(View.GONE);
				mNoButton.setVisibility(View.GONE);
				mSignButton.setVisibility(View.VISIBLE);
			}

		} else {
			// Hide All Buttons
			{
				// For a COMPLETED item, every input is hidden. The first stored photo's
				// description, if present, is shown as read-only text in photoComment.
				mResponseButtonsContainer.setVisibility(View.GONE);
			}
			mYesButton.setVisibility(View.GONE);
			mNoButton.setVisibility(View.GONE);
			captureImage.setVisibility(View.GONE);
			posQuestion.setVisibility(View.GONE);
			photoEvidence.setVisibility(View.GONE);
			commentText.setVisibility(View.GONE);
			if (callToAction.getPhotos() != null) {
				if (callToAction.getPhotos().size() > 0) {
					if (callToAction.getPhotos().get(0).getDescription() != null) {
						photoComment.setVisibility(View.VISIBLE);
						photoComment.setText(callToAction.getPhotos().get(0)
								.getDescription());
					}
				}
			}
		}
	}

	// Loads the photos one after another, starting at the given index
	private void getPOSPhoto(final int index) {
		// A list element whose class is not exactly Photo is treated as a container, and its
		// "photos" field is read and cast to Photo.
		Photo photo = null;
		if (callToAction.getPhotos().get(index).getClass() != Photo.class) {
			photo = (Photo) callToAction.getPhotos().get(index).get("photos");
		} else {
			photo = callToAction.getPhotos().get(index);
		}

		// The download runs in the background. The next index is only requested from inside this
		// callback, so photos are fetched one at a time and added in list order.
		photo.getLocation().getDataInBackground(new GetDataCallback() {

			@Override
			public void done(byte[] data, ParseException e) {
				// On a failed download the photo is skipped and the chain goes on with the next one.
				if (e == null) {
					Bitmap image = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					addPhoto(image);
				} else {
					LogUtils.LOGD(TAG, "Photo download failed at " + index + ": " + e.getMessage());
				}
				// With three stored photos, the chain runs for index 0, then 1, then 2, and stops
				// because 2 is not less than 2.
				if (index < callToAction.getPhotos().size() - 1) {
					getPOSPhoto(index + 1);
				}
			}
		});
	}

	private final View.OnClickListener captureImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mOnClickCaptureListener != null) {
				mOnClickCaptureListener.onClick(view);
			}
		}
	};

	private final View.OnClickListener mYesListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mOnClickYesListener != null) {
				mOnClickYesListener.onClick(view);
			}
			mCallback.updateComments(getComments());
			displaySignButton();
		}
	};

	private final View.OnClickListener mNoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mOnClickNoListener != null) {
				mOnClickNoListener.onClick(view);
			}
			mCallback.updateComments(getComments());
			displaySignButton();
		}
	};

	private final View.OnClickListener mSignClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			// Run the sign action after a short delay
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					// Runs 50 ms after the click on the looper of the thread that created the
					// Handler. Before the sign listener is forwarded, the current comment is
					// copied into the description of every stored Photo.
					if (callToAction.getPhotos() != null) {
						for (Photo photo : callToAction.getPhotos()) {
							photo.setDescription(getComments());
						}
					}

					if (mOnClickSignListener != null) {
						mOnClickSignListener.onClick(v);
					}

					mCallback.updateComments(getComments());
				}
			}, 50);

		}
	};

	/**
	 * When flag is left out, Java passes an empty array rather than null, so updatePhotoView marks
	 * the adapter as photoAdded unless a caller passes null explicitly.
	 */
	public void addPhoto(Bitmap imagePreview, boolean... flag) {
		if (photos == null) {
			photos = new ArrayList<Bitmap>();
		}

		photos.add(imagePreview);
		mYesButton.setEnabled(true);
		mNoButton.setEnabled(true);
		updatePhotoView(flag);
	}

	/**
	 * selectedItem must be a valid index, or List.remove throws. Any removal shows the capture
	 * button again, and removing the last photo disables yes/no.
	 */
	public void removePhoto(int selectedItem) {
		// Remove selected photo
		if (photos != null) {
			if (photos.size() > 0) {
				photos.remove(selectedItem);
				imageAdapter.notifyDataSetChanged();
				// Update View
				captureImage.setVisibility(View.VISIBLE);
				if (photos.size() == 0) {
					mYesButton.setEnabled(false);
					mNoButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Returns an empty string when the EditText has no text.
	 */
	public String getComments() {
		String comment = "";
		if (commentText.getText() != null) {
			comment = commentText.getText().toString();
		}

		return comment;
	}

	private void updatePhotoView(boolean... flag) {
		// Hide the capture button once three photos are present
		if (photos.size() >= 3) {

			captureImage.setVisibility(View.GONE);
		}
		// This holds for every call through addPhoto (see the varargs note above). It makes a
		// resolved card's grid switch to the local bitmaps.
		if (flag != null) {
			imageAdapter.setPhotoAdded(true);
		}

		// Update photos
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * The source list is picked per call: local bitmaps while unresolved, and stored Photo objects
	 * when resolved unless a photo was just added.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private boolean photoAdded;
		/**
		 * Taken once in the constructor; later changes to the resolved date do not switch the
		 * source list.
		 */
		private Date resolved;

		public void setPhotoAdded(boolean photoAdded) {
			this.photoAdded = photoAdded;
		}

		public ImageAdapter(Context c) {
			mContext = c;
			resolved = callToAction.getResolvedAt();

		}

		@Override
		public int getCount() {
			// For example, a resolved item with two stored photos and photoAdded false gives a
			// count of 2. After addPhoto sets photoAdded, the count becomes the size of the local
			// list.
			return resolved == null ? photos.size()
					: (callToAction.getPhotos() != null && !photoAdded ? callToAction
							.getPhotos().size() : photos.size());
		}

		@Override
		public Object getItem(int position) {
			return resolved == null ? photos.get(position)
					: (callToAction.getPhotos() != null && !photoAdded ? callToAction
							.getPhotos().get(position) : photos.get(position));
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the grid supplies the item's layout parameters.
				view = layoutInflater.inflate(R.layout.grid_item_photo, null);
				LogUtils.LOGD(TAG, "Photo position: " + position);
			} else {
				view = convertView;
				LogUtils.LOGD(TAG, "Photo position: " + position);
			}

			// Retrieved the ImageView from the view
			BezelImageView imageView = (BezelImageView) view
					.findViewById(R.id.photo);
			// If we are reviewing a previous Feedback
			// we load the stored photos from their URLs
			if (resolved == null || photoAdded) {
				// Register the current image loading
				imageView.setImageBitmap((Bitmap) getItem(position));
			} else {

				// In resolved mode, only items whose class is exactly Photo are loaded. Picasso
				// loads each from its file URL, resized to image_feedback_size and centred inside.
				if (getItem(position).getClass() == Photo.class) {

					ParseFile photoFile = ((Photo) getItem(position))
							.getLocation();
					if (photoFile != null) {

						if (photoFile.getUrl() != null) {
							Picasso.with(POSDetailComplianceCard.this.getContext())
									.load(photoFile.getUrl())
									.resizeDimen(R.dimen.image_feedback_size,
											R.dimen.image_feedback_size)
									.centerInside().into(imageView);
						}

					}
				}
			}
			// Reset photoAdded flag
			if (position == getCount() - 1) {
				// Once the last position has been bound, the adapter clears photoAdded, so a
				// resolved card goes back to the stored Photo list on its next full pass.
				photoAdded = false;
			}
			return view;
		}
	}

	/**
	 * Called after a yes or no answer, so the only step left on the card is signing.
	 */
	private void displaySignButton() {
		mResponseButtonsContainer.setVisibility(View.GONE);
		mYesButton.setVisibility(View.GONE);
		mNoButton.setVisibility(View.GONE);
		mSignButton.setVisibility(View.VISIBLE);
	}
}
