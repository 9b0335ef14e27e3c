/*
 * Shows the suggested posts of one wall, given by the "ownerId" intent extra, in a news-feed list,
 * and lets each one be rejected or opened for publishing. onCreate builds the adapter before
 * loading, because the getData callback passes the parsed cards straight to it through setData.
 * Rejecting a post calls deletePost, which removes the row locally and reloads the whole list if
 * the server call fails for any reason other than rate limiting. Accepting a post opens
 * NewPostActivity, and when that returns result 999 this screen closes as well.
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.post.NewPostActivity;
import com.application.vfeed.section.newsFeed.NewsFeedAdapter;
import com.application.vfeed.utils.ParseData;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class SuggestsListActivity extends SlideMenuActivity{
	@BindView(R.id.recycler)
	RecyclerView recyclerView;
	@BindView(R.id.toolbar)
	Toolbar toolbar;

	/**
	 * Created once in setAdapter and reused by every reload, which replaces its data instead of
	 * building a new adapter.
	 */
	private NewsFeedAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_view_slide_menu);
		setTitle("Предлагаемые новости");

		ButterKnife.bind(this);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);

		initSlideMenu(R.color.transparent, R.color.transparent);

		setAdapter();

		if (getIntent().getStringExtra("ownerId")==null) finish();
		getData(getIntent().getStringExtra("ownerId"));

		// The caller receives result 999 whenever this screen closes, the same value this activity
		// checks for when NewPostActivity returns.
		setResult(999);
	}

	private void setAdapter(){
		LinearLayoutManager llm=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		// The list starts empty and gets its cards only when getData completes.
		adapter=new NewsFeedAdapter(null, false, false, llm);
		recyclerView.setAdapter(adapter);

		// The row is removed at once, before wall.delete answers; the progress dialog is hidden
		// when the request completes, and on a failure the list is loaded again.
		adapter.setOnSuggestsClickListener((feedCard, position, isAdd) -> {
			if (!isAdd){
				deletePost(feedCard);
				adapter.removeAt(position);
				showProgressDialog(true);
			} else {
				Intent intent=new Intent(this, NewPostActivity.class);
				intent.putExtra("feedCard", feedCard);
				intent.putExtra("suggests", true);

				// Request code 999 ties the result back to the check in onActivityResult.
				startActivityForResult(intent, 999);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode==999 && resultCode==999){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void deletePost(FeedCard feedCard){
		VKRequest request=new VKRequest("wall.delete", VKParameters.from("owner_id", feedCard.getOwnerId(), "post_id", feedCard.getPostId()));
		request.executeWithListener(new VKRequest.VKRequestListener(){
			@Override
			public void onComplete(VKResponse response){
				if (!isFinishing()){
					hideProgressDialog();
				}
			}

			@Override
			public void onError(VKError error){
				if (!isFinishing()){
					// Error code 6 means the request rate was exceeded; retry after a delay
					if (error.toString().contains("code: 6")) {
						// The retry uses the same card, and the progress dialog stays visible
						// until a later attempt ends.
						new Handler().postDelayed(() -> deletePost(feedCard), 500L);
					} else {
						hideProgressDialog();
						// The reload brings back the row that was removed before the server
						// answered, since the delete did not happen.
						getData(getIntent().getStringExtra("ownerId"));
					}
					super.onError(error);
				}
			}
		});
	}

	private void getData(String ownerId){
		// Only the first 100 suggested posts are fetched, and there is no paging.
		VKRequest request=new VKRequest("wall.get", VKParameters.from("owner_id", ownerId, "count", "100", "extended", "1", "filter", "suggests"));

		request.executeWithListener(new VKRequest.VKRequestListener(){

			@Override
			public void onComplete(VKResponse response){
				ParseData parseData=new ParseData(getApplicationContext(), response);
				// Parse errors are ignored, so the list keeps whatever it showed before.
				parseData.getFeed("", new ParseData.GetNewsFeedListener(){
					@Override
					public void onError(){

					}

					@Override
					public void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom){
						if (!isFinishing()) {
							for (int i = 0; i < feedCards.size(); i++) {
								feedCards.get(i).setSuggestsCount(-1);
							}
							setData(feedCards);
						}
					}
				});
			}

			@Override
			public void onError(VKError error){
				if (!isFinishing()){
					// Error code 6 means the request rate was exceeded; retry after a delay
					if (error.toString().contains("code: 6")) {
						new Handler().postDelayed(() -> getData(ownerId), 1000L);
					}
					// Errors other than rate limiting get no retry, so the list keeps its last
					// contents.
					super.onError(error);
				}
			}
		});
	}

	private void setData(ArrayList<FeedCard> feedCards){
		adapter.setData(feedCards);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();

		switch (id) {
			// The toolbar's home button closes the screen, and the result 999 set in onCreate
			// still reaches the caller.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
