/*
 * Shows a swipeable deck of discover profiles, fetched in pages through GetDiscoverList, with
 * buttons to swipe left, swipe right or undo. When the fragment is visible, onResume clears the
 * deck, resets mCurrentPage to 1 and starts GetDiscoverDataAsync. That task builds a new
 * SwipeDeckAdapter for page 1 or appends to the existing one for later pages. The swipe callbacks
 * compare the swiped id with the adapter count to fetch the next page early, or fade the buttons
 * after the final card. A right swipe also sends a request for that profile through
 * SendRequestAsync. mCurrentPage, mGetData and the adapter are shared by the callbacks and both
 * tasks.
 */
package com.jalnelin.geobiz.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.adapters.DiscServiceArrayAdapter;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetDiscoverModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.daprlab.aaron.swipedeck.SwipeDeck;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentDiscover extends BaseFragment {
	ImageView mImageViewCancel, mImageViewRight, mImageViewReverse;
	TextView mTextViewInfo;
	private SwipeDeck mSwipeDeck;
	private SwipeDeckAdapter mSwipeDeckAdapter;

	/**
	 * Reassigned to each response's list. After a page 1 load it is the same list object the
	 * adapter holds, because the adapter constructor keeps the reference it is given.
	 */
	private ArrayList<GetDiscoverModel.GetDiscoverData> mArrayListDiscoverData = new ArrayList<>();

	/**
	 * Starts at 1 and is reset to 1 in onResume. The swipe callbacks increment it before each
	 * next-page fetch. The loader reads it in doInBackground, and a value above 1 puts the result
	 * into append mode.
	 */
	private int mCurrentPage = 1;
	/**
	 * Last parsed response, or null until the first successful load. While it is null, the swipe
	 * callbacks skip all paging logic; once set, its has_more flag decides between fetching more
	 * and fading the buttons.
	 */
	GetDiscoverModel.GetData mGetData;
	boolean mFlag = false;

	private Handler mHandler;
	private Runnable mRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_discover, container, false);
		mSwipeDeck = (SwipeDeck) mView.findViewById(R.id.swipe_deck);
		mImageViewReverse = (ImageView) mView.findViewById(R.id.button_reverse);
		mImageViewCancel = (ImageView) mView.findViewById(R.id.button_cancel);
		mImageViewRight = (ImageView) mView.findViewById(R.id.button_right);
		mTextViewInfo = (TextView) mView.findViewById(R.id.frag_disc_tv_no_data);
		// A stored "Empty_Discover" text, when present, replaces the layout's default no-data
		// text.
		if (!TextUtils.isEmpty(mSharedPreference.getString("Empty_Discover"))) {
			mTextViewInfo.setText(mSharedPreference.getString("Empty_Discover"));
		}
		// The undo button stays hidden until a swipe callback shows it, because there is no swiped
		// card to bring back before then.
		mImageViewReverse.setVisibility(View.GONE);
		mHandler = new Handler();
		mSwipeDeck.setCallback(new SwipeDeck.SwipeDeckCallback() {
			@Override
			public void cardSwipedLeft(long stableId) {

				if (mGetData != null) {
					mImageViewReverse.setVisibility(View.VISIBLE);
					// stableId equals the card's position because getItemId returns the position.
					// For example, with 10 cards (ids 0 to 9), swiping card 8 fetches the next
					// page while card 9 is still on top.
					if (mGetData.isHas_more()) {
						// load the next page shortly before the last card is reached
						if ((int) stableId == mSwipeDeckAdapter.getCount() - 2) {
							mCurrentPage++;
							new GetDiscoverDataAsync(getActivity()).execute();
						}
					} else {
						// With no further pages, swiping the final card (id count minus 1) sets
						// both button images fully transparent; undo restores them.
						if ((int) stableId == mSwipeDeckAdapter.getCount() - 1) {
							mImageViewCancel.setImageAlpha(0);
							mImageViewRight.setImageAlpha(0);
						}
					}
				}
			}

			@Override
			public void cardSwipedRight(long stableId) {
				if (mGetData != null) {
					mImageViewReverse.setVisibility(View.VISIBLE);
					if (mGetData.isHas_more()) {
						if ((int) stableId == mSwipeDeckAdapter.getCount() - 2) {
							mCurrentPage++;
							new GetDiscoverDataAsync(getActivity()).execute();
						}
					} else {
						if ((int) stableId == mSwipeDeckAdapter.getCount() - 1) {
							mImageViewCancel.setImageAlpha(0);
							mImageViewRight.setImageAlpha(0);
						}
					}
				}

				// The swiped card is looked up by its id, which is its adapter position.
				GetDiscoverModel.GetDiscoverData mGetDiscoverData = (GetDiscoverModel.GetDiscoverData)
						mSwipeDeckAdapter.getItem((int) stableId);
				if (mGetDiscoverData != null && mSharedPreference != null) {
					// The request is sent only when a non-empty "user_ID" is stored.
					if (!mSharedPreference.getString("user_ID", "").equalsIgnoreCase("")) {
						new SendRequestAsync().execute(String.valueOf(mGetDiscoverData.getId()));
					}
				}
			}

			@Override
			public boolean isDragEnabled(long itemId) {
				return true;
			}
		});
		mSwipeDeck.setLeftImage(R.id.swipe_card_left_image);
		mSwipeDeck.setRightImage(R.id.swipe_card_right_image);

		// Each time this view is created, it takes over the activity's shared drawer and settings
		// icons. The drawer icon clears the back stack and replaces this screen with FragmentHome.
		mHomeActivity.mImageViewDrawerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHomeActivity.removeAllBackFragments();
				FragmentHome mFragmentHome = new FragmentHome();
				mHomeActivity.replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			}
		});
		mHomeActivity.mImageViewSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentDiscoverSettings mFragmentDiscoverSettings = new FragmentDiscoverSettings();
				mHomeActivity.replaceFragment(mFragmentDiscoverSettings, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			}
		});

		mImageViewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons swipe the top card programmatically, so they go through the same
				// callbacks as a hand swipe, including paging and the right-swipe request.
				mSwipeDeck.swipeTopCardLeft(500);
			}
		});
		mImageViewRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSwipeDeck.swipeTopCardRight(180);
			}
		});
		mImageViewReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opacity is restored first, since the buttons may have been faded after the final
				// card. Then the last swiped card is returned to the deck.
				mImageViewCancel.setImageAlpha(255);
				mImageViewRight.setImageAlpha(255);
				mSwipeDeck.unSwipeCard();
			}
		});

		mImageViewReverse.setVisibility(View.GONE);

		return mView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			// Clearing the adapter's own list empties the visible deck at once. The page 1
			// response then replaces that adapter with a new one, and the buttons return to their
			// starting state.
			if (mSwipeDeckAdapter != null && mSwipeDeckAdapter.getmList().size() > 0) {
				mSwipeDeckAdapter.getmList().clear();
				mSwipeDeckAdapter.notifyDataSetChanged();
				mImageViewCancel.setVisibility(View.VISIBLE);
				mImageViewReverse.setVisibility(View.GONE);
				mImageViewCancel.setImageAlpha(255);
				mImageViewRight.setImageAlpha(255);
				mImageViewRight.setVisibility(View.VISIBLE);
			}
			// The deck starts again from page 1, so changed settings and filters apply from its start.
			mCurrentPage = 1;
			new GetDiscoverDataAsync(getActivity()).execute();
		}

	}

	public void update(Context context) {

	}

	/**
	 * Backs the deck with the list it is given, kept by reference, and appends later pages through
	 * add. Item ids are positions, which the swipe callbacks compare against getCount.
	 */
	public class SwipeDeckAdapter extends BaseAdapter {

		private ArrayList<GetDiscoverModel.GetDiscoverData> data;
		private Context context;

		public SwipeDeckAdapter(ArrayList<GetDiscoverModel.GetDiscoverData> data, Context context) {
			this.data = data;
			this.context = context;
		}

		/**
		 * Appends a whole page to the backing list. Callers must call notifyDataSetChanged
		 * afterwards, as the page loader does.
		 */
		public void add(ArrayList<GetDiscoverModel.GetDiscoverData> data) {
			this.data.addAll(data);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				v = inflater.inflate(R.layout.swipe_card, parent, false);
			}
			// Binding the first card hides the undo button, because there is no earlier card to
			// restore.
			if (position == 0) {
				mImageViewReverse.setVisibility(View.GONE);
			}

			ImageView mImageViewUser = (ImageView) v.findViewById(R.id.swipe_card_user_image);
			TextView mTextViewUserName = (TextView) v.findViewById(R.id.swipe_card_tv_username);
			TextView mTextViewJobPosition = (TextView) v.findViewById(R.id.swipe_card_tv_job_position);
			TextView mTextViewMiles = (TextView) v.findViewById(R.id.swipe_card_tv_miles);
			TextView mTextViewNoServicesAvailable = (TextView) v.findViewById(R.id.swipe_card_tv_no_services_available);
			RecyclerView mRecyclerViewServices = (RecyclerView) v.findViewById(R.id.swipe_card_recyclerview_service);
			mRecyclerViewServices.setLayoutManager(new GridLayoutManager(mHomeActivity, 2));
			mTextViewUserName.setText(data.get(position).getFirstname() + " " + data.get(position).getLastname());
			mTextViewJobPosition.setText(data.get(position).getProfile_title());
			mTextViewMiles.setText(data.get(position).getDistance() + " Miles Away");

			// Both branches draw the image through the same circular crop. With no image URL, the
			// default user icon is loaded, so it matches the shape of real photos.
			if (data.get(position).getProfile_image() != null) {
				Glide.with(mHomeActivity).load(data.get(position).getProfile_image()).asBitmap().error(R.drawable.ic_user).centerCrop().placeholder(R.drawable.ic_user).into(new BitmapImageViewTarget(mImageViewUser) {
					@Override
					protected void setResource(Bitmap resource) {
						RoundedBitmapDrawable circularBitmapDrawable =
								RoundedBitmapDrawableFactory.create(context.getResources(), resource);
						circularBitmapDrawable.setCircular(true);
						mImageViewUser.setImageDrawable(circularBitmapDrawable);
					}
				});
			} else {
				Glide.with(mHomeActivity).load(R.drawable.ic_user).asBitmap().error(R.drawable.ic_user).centerCrop().placeholder(R.drawable.ic_user).into(new BitmapImageViewTarget(mImageViewUser) {
					@Override
					protected void setResource(Bitmap resource) {
						RoundedBitmapDrawable circularBitmapDrawable =
								RoundedBitmapDrawableFactory.create(context.getResources(), resource);
						circularBitmapDrawable.setCircular(true);
						mImageViewUser.setImageDrawable(circularBitmapDrawable);
					}
				});
			}

			// A null or empty service list shows the no-services text and hides the grid.
			if (data.get(position).getServices() != null) {
				if (data.get(position).getServices().size() > 0) {
					mTextViewNoServicesAvailable.setVisibility(View.GONE);
					mRecyclerViewServices.setVisibility(View.VISIBLE);
					// Each service title is copied into an array, which feeds a two-column grid
					// through DiscServiceArrayAdapter.
					String[] dataServices = new String[data.get(position).getServices().size()];
					for (int i = 0; i < dataServices.length; i++) {
						dataServices[i] = data.get(position).getServices().get(i).getTitle();
					}
					DiscServiceArrayAdapter mServiceArrayAdapter = new DiscServiceArrayAdapter(mHomeActivity, dataServices);
					mRecyclerViewServices.setAdapter(mServiceArrayAdapter);
				} else {
					mTextViewNoServicesAvailable.setVisibility(View.VISIBLE);
					mRecyclerViewServices.setVisibility(View.GONE);
				}
			} else {
				mTextViewNoServicesAvailable.setVisibility(View.VISIBLE);
				mRecyclerViewServices.setVisibility(View.GONE);
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped profile's id reaches FragmentProfile through GeoBizApp.User_Id
					// and the "discover" preference, not through fragment arguments. The click
					// listener captures position, so it reads whatever sits at that index when
					// tapped.
					GeoBizApp.User_Id = String.valueOf(data.get(position).getId());
					FragmentProfile mFragmentProfile = new FragmentProfile();
					mSharedPreference.setBoolean("discover", true);
					mHomeActivity.replaceFragment(mFragmentProfile, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				}
			});

			return v;
		}

		/**
		 * Returns the adapter's own data: every page loaded into the deck.
		 */
		public ArrayList<GetDiscoverModel.GetDiscoverData> getmList() {
			return data;
		}
	}

	/**
	 * Sends the profile id given in params[0] on a background thread. The shared progress dialog
	 * stays up until the response is handled.
	 */
	class SendRequestAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mCustomProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return mAsync_functions.SendRequest(params[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			mCustomProgressDialog.dismiss();
			try {
				JSONObject mJsonObject = new JSONObject(s);
				// A success response triggers no UI change; a refusal shows the server's message.
				if (mJsonObject.getString("success").equalsIgnoreCase("1")) {

				} else {
					mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
						@Override
						public void setPositiveListener() {
							mCustomAlertDialog.dismiss();
						}
					});
					mCustomAlertDialog.show();
				}
			} catch (Exception ex) {
				Log.e("Error:", "" + ex);
				showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
			}
		}
	}

	/**
	 * Fetches the page in mCurrentPage and merges the result into the deck. Swipe callbacks can
	 * start several of these tasks, and each one reads the page number when it runs.
	 */
	class GetDiscoverDataAsync extends AsyncTask<String, String, String> {
		Context context;

		public GetDiscoverDataAsync(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is null-checked here, though SendRequestAsync shows it without a
			// check.
			if (mCustomProgressDialog != null) {
				mCustomProgressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Passes 10 and the current page number. Because the page is read here rather than
			// captured at creation, an increment made before execute is picked up.
			return mAsync_functions.GetDiscoverList(10, mCurrentPage);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (mCustomProgressDialog != null) {
				mCustomProgressDialog.dismiss();
			}
			try {
				JSONObject mJsonObject = new JSONObject(s);
				// Any success value other than "1" shows the server msg in an alert; parse errors,
				// including a null response, show a connection error.
				if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
					if (mJsonObject.getString("data") != null) {
						mGetData = new GetDiscoverModel.GetData();
						mGetData = GetDiscoverModel.GetData.parseGetDataJson(mJsonObject.getString("data"));
						if (mGetData.getData() != null) {
							// The list comes straight from the parsed response and is then either
							// appended to the adapter or handed to a new adapter.
							mArrayListDiscoverData = new ArrayList<>();
							mArrayListDiscoverData = mGetData.getData();
							// A page above 1 with an existing adapter appends to it. Page 1, or a
							// later page with no adapter yet, builds a fresh adapter and sets it
							// on the deck.
							if (mSwipeDeckAdapter != null && mSwipeDeckAdapter.getmList() != null && mCurrentPage > 1) {
								if (mArrayListDiscoverData.size() > 0) {
									mSwipeDeck.setVisibility(View.VISIBLE);
									mImageViewCancel.setVisibility(View.VISIBLE);
									mImageViewRight.setVisibility(View.VISIBLE);
									mSwipeDeckAdapter.add(mArrayListDiscoverData);
									mSwipeDeckAdapter.notifyDataSetChanged();
								} else {
									// An empty later page hides the swipe buttons. The cards
									// already in the deck can still be swiped by hand.
									mImageViewCancel.setVisibility(View.GONE);
									mImageViewRight.setVisibility(View.GONE);
								}
							} else {
								// An empty page 1 builds no adapter, so the deck stays as onResume
								// left it, cleared.
								if (mArrayListDiscoverData.size() > 0) {
									mSwipeDeckAdapter = new SwipeDeckAdapter(mArrayListDiscoverData, getActivity());
									if (mSwipeDeck != null) {
										mImageViewCancel.setVisibility(View.VISIBLE);
										mImageViewRight.setVisibility(View.VISIBLE);
										mSwipeDeck.setAdapter(mSwipeDeckAdapter);
										mSwipeDeckAdapter.notifyDataSetChanged();
									} else {
										mImageViewCancel.setVisibility(View.GONE);
										mImageViewRight.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				} else {
					// A success value other than "1" shows the server's msg, reusing the shared
					// dialog field.
					mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
						@Override
						public void setPositiveListener() {
							mCustomAlertDialog.dismiss();
						}
					});
					mCustomAlertDialog.show();
				}
			} catch (Exception ex) {
				Log.e("Error:", "" + ex);
				showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
			}
		}
	}
}
