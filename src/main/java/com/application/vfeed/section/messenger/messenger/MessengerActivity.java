/*
 * Shows one conversation, either a direct dialog or a group chat chosen by the "userID" and
 * "chatID" intent extras, and lets the user send text, attachments and voice recordings into it.
 * It is the view for MessengerPresenter: init attaches the presenter with the ids, and
 * onPostResume reattaches it, loads messages and starts long polling. Public methods such as
 * showMessages, addMessages, addLongPollMessages, setPinnedMessage and setUserOnlineStatus take
 * loaded data and pass it on to MessengerAdapter or the action bar. The send button switches
 * between a click mode (sendClick) and a press-and-hold voice mode (sendTouch), depending on
 * whether text or attachments are pending. The shared attaches list feeds both the attachment
 * strip and the send path.
 */
package com.application.vfeed.section.messenger.messenger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.post.AttachmentDialogFragment;
import com.application.vfeed.post.adapters.AdapterNewPost;
import com.application.vfeed.post.location.LocationAddActivity;
import com.application.vfeed.post.upoad_viewer_editer.viewer.IntentAttachmentsModel;
import com.application.vfeed.post.util.DurationChange;
import com.application.vfeed.post.util.UploadAttaches;
import com.application.vfeed.section.messenger.BotTextHelper;
import com.application.vfeed.section.messenger.GetPushSettings;
import com.application.vfeed.section.messenger.attachments.AttachmentsDialogActivity;
import com.application.vfeed.section.messenger.dialogsList.FvdFlag;
import com.application.vfeed.section.settings.SettingsOnlineActivity;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.AnimationFab;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.EndOfWords;
import com.application.vfeed.utils.EndlessRecyclerViewScrollListener;
import com.application.vfeed.utils.GetDataFromVK;
import com.application.vfeed.utils.OnlineCheck;
import com.application.vfeed.utils.PxToDp;
import com.application.vfeed.utils.ResizeWidthAnimation;
import com.application.vfeed.utils.SharedHelper;
import com.application.vfeed.utils.TimeFormatter;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class MessengerActivity extends SlideMenuActivity {
	/**
	 * Fling limits for SwipeDetector, in pixels for the distances and pixels per second for the
	 * velocity. A fling whose vertical drift is over 150 is ignored, and its horizontal travel
	 * must be over 50.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 150;
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	/**
	 * Options menu item ids, added in createMenu and matched in onOptionsItemSelected. They only
	 * need to differ from each other and from android.R.id.home, which shares the same switch.
	 */
	private static final int MARK_AS_READ = 1010;
	private static final int SETTINGS = 1009;
	private static final int SHOW_ATTACHES = 1011;
	private static final int HIDE_NOTIFICATIONS = 1012;
	private static final int CLEAR_HISTORY = 1013;
	private static final int LEAVE_CHAT = 1014;
	private static final int SHOW_NOTIFICATIONS = 1015;
	private static final int COPY_LINK = 1016;
	private static final int COMEBACK_CHAT = 1017;

	private MessengerPresenter presenter;
	private TextView noDataTextView;
	/**
	 * The last full list passed to showMessages. setUserOnlineStatus scans it to find the name of
	 * a chat member who is typing, so it stays null until the first showMessages call.
	 */
	private ArrayList<GlobalMessageModel> messengerModelsInfo;
	private RecyclerView recyclerView;
	private MessengerAdapter adapter;
	private String userId;
	private String chatId;
	private BotTextHelper botTextHelper;
	/**
	 * Compared in setChatState before the menu is rebuilt. The value "left" makes createMenu offer
	 * rejoining the chat instead of leaving it.
	 */
	private String chatState;
	private long longClickDelay = 0;
	private final long LONG_CLICK_BOT_DELAY = 660;
	private View actionBarView;

	@BindView(R.id.down_button_layout)
	View downButtonLayout;
	@BindView(R.id.pin_message_layout)
	View pinMessageLayout;
	@BindView(R.id.pin_message_remove)
	View pinMessageRemove;
	@BindView(R.id.pin_message_body)
	TextView pinMessageBody;
	@BindView(R.id.read_message_layout)
	View readMessageLayout;
	@BindView(R.id.read_message_icon)
	ImageView readMessageIcon;
	@BindView(R.id.edit_message_layout)
	View editMessageLayout;
	@BindView(R.id.edit_message_body)
	TextView editMessageBody;
	@BindView(R.id.edit_message_close)
	View editMessageClose;
	private AnimationFab animationFab;
	private TextView bubble;
	/**
	 * The last date view type the adapter reported through setDateViewChanges. It is applied
	 * again, without animation, each time the list starts scrolling.
	 */
	private int dateViewType;
	/**
	 * True while a request for newer messages is in flight. addItemsDown sets it, and the
	 * completion callback in addMessages clears it only for downward loads, so reaching the bottom
	 * of the list does not send repeated requests.
	 */
	private boolean loadDown;
	private RoundedImageView voiceRecordView;
	private RoundedImageView voiceRecordViewSound;
	private RelativeLayout layoutSound;
	private LinearLayout voiceRecCancelText;
	private LinearLayout voiceRecordDurationLayot;
	/**
	 * Whole seconds of the current recording, counted by timerDuration and reset to zero on each
	 * press of the mic button.
	 */
	private int durationVoiceRecord;
	private TextView durationRecordTV;
	/**
	 * Rx timers for the recording duration, the recording icon swap and the typing notice.
	 * onDestroy disposes all three.
	 */
	private Disposable timerDuration;
	private Disposable timerVoiceRecordLogo;
	private Disposable timerWriteText;
	private ProgressDialog progressDialog;
	private ArrayList<RoundedImageView> roundedImageViews;
	private TextView voiceRecordDuration;
	private LinearLayout voiceRecordPlayLayout;
	private ImageView cancelVoiceRecordImage;
	private AlertDialog alert;
	/**
	 * Id of the message the conversation should open at. It is normalised to an empty string when
	 * the intent has none.
	 */
	private String startMessageId;
	private Menu menu;
	private ActionBar actionBar;
	private ImageView sendButton;
	private GestureDetector gestureDetector;
	/**
	 * Set by the slide menu listener, and checked by SwipeDetector so date-view swipes do nothing
	 * while the menu is open.
	 */
	private boolean slideMenuOpen;

	/**
	 * 105 dp converted to pixels once, when the class is initialised, so DisplayMetrics must
	 * already hold a context at that point. Flings that start above this y position are ignored.
	 */
	private static final int SWIPE_TOP_LIMIT = new PxToDp().dpToPx(DisplayMetrics.getContext(), 105);
	/**
	 * -1 means the next send is a new message. editMessage stores the id of the message being
	 * edited here, clearAttachesRecyclerView resets it, and sendClick passes it to sendNewMessage.
	 */
	private int editedMessageId = -1;
	private CustomRecordAudio customRecordAudio = null;
	/**
	 * Screen width read when the activity is constructed. The voice gesture splits it into thirds:
	 * for example, with a width of 1080, a release past 720 sends, one between 360 and 720 opens a
	 * preview, and one at 360 or less cancels.
	 */
	private float displayWidth = DisplayMetrics.getWidth();
	private String placeId = "";
	/**
	 * Matched against the result code, not the request code, in onActivityResult.
	 */
	private final int RESULT_ATTACH_MEDIA = 111;
	/**
	 * Attachments pending for the next message. Several paths replace the list object instead of
	 * changing it, so initRecyclerViewAttach must run afterwards to give the strip's adapter the
	 * current list.
	 */
	private ArrayList<com.application.vfeed.post.AttachmentModel> attaches = new ArrayList<>();
	private RecyclerView recyclerViewAttach;
	private AdapterNewPost adapterAttach;
	private final int LEFT_MARGIN = new PxToDp().pxToDp(DisplayMetrics.getContext(), 100);
	/**
	 * The uploaded recording shown in preview mode, waiting for a tap on send. It is null when no
	 * preview is pending.
	 */
	private AttachmentModel voiceRecAttach;


	/**
	 * If super.onCreate runs out of memory, the app's launch activity is started and this method
	 * returns before any layout is set. Everything that needs the inflated views runs in
	 * downButtonLayout.post, which queues it on the main thread to run after onCreate returns.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (OutOfMemoryError e) {
			Intent launchIntent = DisplayMetrics.getContext().getPackageManager().getLaunchIntentForPackage(DisplayMetrics.getContext().getPackageName());
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DisplayMetrics.getContext().startActivity(launchIntent);
			return;
		}
		setContentView(R.layout.activity_messenger);
		ButterKnife.bind(this);
		initSlideMenu(R.color.transparent, R.color.transparent);
		downButtonLayout.post(() -> {
			setSlideMenuListener(new SlideMenuListener() {
				@Override
				public void open() {
					hideKeyboard(MessengerActivity.this);
					slideMenuOpen = true;
				}

				@Override
				public void close() {
					slideMenuOpen = false;
				}
			});
			init();
			// Created only after init. dispatchTouchEvent skips gesture detection while this is
			// still null.
			gestureDetector = new GestureDetector(new SwipeDetector());
		});
		// The first-start dialog comes back on every launch until one of its buttons stores the
		// flag.
		if (!SharedHelper.getBoolean("not_firs_start_messenger", false)) {
			showFirstStartDialog();
		}
	}

	/**
	 * Turns horizontal flings over the message list into date view changes. A right fling sets
	 * type 2 unless the type is already 2 or 0; a left fling sets type 3 unless it is already 3.
	 * Example: a fling from x=100 to x=200 at y=600 with velocity 500 and less than 150 vertical
	 * drift counts as a right fling.
	 */
	private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		// Horizontal swipes over the message list switch the adapter's date view type
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e2 == null || e1 == null)
				return false;
			// Bottom edge of the message list. Flings that start below it, over the input bar, are
			// not treated as swipes.
			float inputLayoutY = findViewById(R.id.recycler).getBottom();
			// Example: a fling from y=400 to y=600 drifts 200, which is over 150, so it is
			// rejected. A fling that starts above SWIPE_TOP_LIMIT is rejected too.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
					|| Math.abs(e1.getY()) < SWIPE_TOP_LIMIT)
				return false;

			if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& e1.getY() < inputLayoutY) {
				// When the type is already 0 or 2, or the slide menu is open, the right fling is
				// not consumed, so it carries on through normal dispatch.
				if (!(adapter.getDateViewType() == 2
						|| adapter.getDateViewType() == 0 || slideMenuOpen)) {
					adapter.setDateViewType(2, true);
					return true;
				}
				return false;
			} else {
				try {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
							&& e1.getY() < inputLayoutY) {
						// A left fling is consumed even when the type is unchanged, so the list
						// never receives it.
						if (!(adapter.getDateViewType() == 3 || slideMenuOpen)) {
							adapter.setDateViewType(3, true);
						}
						return true;
					}
				} catch (StackOverflowError e) {
					e.printStackTrace();
				}
				if (e1.getX() - e2.getX() > 25) {
					return false;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Rebuilds the menu when the chat state changes, so the leave or come-back item matches it. The
	 * rebuild passes first = true, and the push-settings lookup then fills the notification item in.
	 */
	public void setChatState(String chatState) {
		if (!TextUtils.equals(this.chatState, chatState)) {
			this.chatState = chatState;
			if (menu != null) {
				createMenu(menu, true, true);
				checkNotificationOn(isOn -> createMenu(menu, isOn, false));
			}
		}
	}

	/**
	 * Only the cancel and configure buttons have listeners; the three option rows are labels. Both
	 * buttons store the first-start flag, and the configure button also opens
	 * SettingsOnlineActivity.
	 */
	private void showFirstStartDialog() {
		View promptsView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_view, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptsView);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		((TextView)promptsView.findViewById(R.id.title_alert)).setText("Настройте чтение сообщений как Вам удобно!");
		TextView readWenOpen = promptsView.findViewById(R.id.button_repost_in_wall);
		TextView readWhenClose = promptsView.findViewById(R.id.button_repost_in_message);
		TextView notRead = promptsView.findViewById(R.id.button_repost);
		TextView cancelButton = promptsView.findViewById(R.id.button_cancel_alert);
		TextView okButton = promptsView.findViewById(R.id.button_ok_alert);
		cancelButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		readWenOpen.setText("- Читать при открытии");
		readWhenClose.setText("- Читати при закрытии");
		notRead.setText("- Не читать");
		notRead.setVisibility(View.VISIBLE);
		cancelButton.setText("ОТМЕНА");
		okButton.setText("НАСТРОИТЬ");

		cancelButton.setOnClickListener(view -> {
			SharedHelper.set("not_firs_start_messenger", true);
			alert.cancel();
		});

		okButton.setOnClickListener(view -> {
			alert.cancel();
			SharedHelper.set("not_firs_start_messenger", true);
			startActivity(new Intent(MessengerActivity.this, SettingsOnlineActivity.class));
		});

		// The dialog is not shown while the activity is finishing, because its window can no
		// longer host one.
		if (!isFinishing()){
			alert.show();
		}
	}

	/**
	 * Falls back to a new View when nothing has focus, so there is always an object to ask for a
	 * window token.
	 */
	private void hideKeyboard(Activity  activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void showToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		// Placed at the top centre with a 180 px vertical offset instead of the default bottom
		// position.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 180);
		toast.show();
	}

	private void init() {
		String uri = "";
		// With a custom background, the stored image path is loaded into main_background and the
		// list's own background is removed so the image shows through.
		if (SettingsShared.isMessengerCustomBackground()){
			uri = SharedHelper.getString("messengerImageBackground", "");
			findViewById(R.id.recycler).setBackground(null);
		}
		Picasso.with(getApplicationContext()).load(new File(uri)).into((ImageView) findViewById(R.id.main_background));
		ImageView emojiButton = findViewById(R.id.emoji_btn);
		EmojiPopup emojiPopup = EmojiPopup.Builder
				.fromRootView(findViewById(R.id.input_layout))
				.build(findViewById(R.id.et_set_message));
		// The emoji button toggles the popup and swaps its own icon between the smile and the
		// keyboard to match.
		emojiButton.setOnClickListener(view -> {
			if (emojiPopup.isShowing()){
				emojiPopup.dismiss();
				emojiButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_smile));
			} else {
				emojiPopup.toggle();
				emojiButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_keyboard));
			}
		});
		EditText input = findViewById(R.id.et_set_message);
		sendButton = findViewById(R.id.send);
		ImageView attach = findViewById(R.id.attach);
		// The intent chooses the first send mode. A shared attachment or shared text puts the
		// button straight into send mode, and anything else starts in voice mode. Without extras
		// no mode is set here, and the activity finishes further down.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getSerializable("attachmentModel") != null){
				attaches.add((com.application.vfeed.post.AttachmentModel) getIntent().getExtras().getSerializable("attachmentModel"));
				initRecyclerViewAttach();
				sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_send));
				sendClick(sendButton, input);
			} else if (getIntent().getExtras().getString("actionTextSend") != null){
				input.setText(getIntent().getExtras().getString("actionTextSend"));
				input.setSelection(input.getText().length());
				sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_send));
				sendClick(sendButton, input);
			} else {
				sendTouch(sendButton, input, attach);
			}
		}
		// The presenter must exist before any listener or callback below can use it.
		presenter = new MessengerPresenter();
		attach.setOnClickListener(v -> intentAfterCheckPermissions(true));
		if (getIntent() != null && getIntent().getExtras() != null) {
			userId = getIntent().getExtras().getString("userID");
			chatId = getIntent().getExtras().getString("chatID");
			startMessageId = getIntent().getExtras().getString("startMessageId");
			if (startMessageId == null){
				startMessageId = "";
			}
			presenter.attachView(this, userId, chatId, startMessageId);
			// The menu was first built before the ids were known; its push-settings lookup needs them.
			invalidateOptionsMenu();

			noDataTextView = findViewById(R.id.noOrdersText);
			bubble = findViewById(R.id.bubble);
			// With reverse layout, position 0 sits at the bottom and holds the newest message. So
			// "first visible position 0" means the bottom is in view, and scrolling to position 0
			// goes to the bottom.
			final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
			linearLayoutManager.setAutoMeasureEnabled(false);
			linearLayoutManager.setReverseLayout(true);
			linearLayoutManager.setStackFromEnd(false);
			recyclerView = findViewById(R.id.recycler);
			if (DisplayMetrics.isNightMode()){
				recyclerView.setBackground(null);
				findViewById(R.id.input_layout)
						.setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(),
								R.color.night_mode_input));
				((EmojiEditText) findViewById(R.id.et_set_message))
						.setTextColor(ContextCompat.getColor(DisplayMetrics.getContext(),
								R.color.night_mode_white_text));
				((EmojiEditText) findViewById(R.id.et_set_message))
						.setHintTextColor(ContextCompat.getColor(DisplayMetrics.getContext(),
								R.color.comment_sender_text_hint));
				findViewById(R.id.recycler_new_post)
						.setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(),
								R.color.night_mode_input));
			}
			recyclerView.setLayoutManager(linearLayoutManager);

			// The adapter reads "startMessageId" from the intent here, before the extra is removed
			// further down.
			adapter = new MessengerAdapter(getIntent().getExtras().getBoolean("simpleMessage"), getIntent().getExtras().getString("startMessageId"));
			recyclerView.setAdapter(adapter);
			// A failed message is resent as a new message, with edit id 0, using its saved body
			// and attachments.
			adapter.setErrorReSend(globalMessageModel -> presenter.sendNewMessage(globalMessageModel.getBody(), globalMessageModel.getAttachmentModelsReSend(), true, 0));

			// Loads older pages, using the current item count as the offset; true asks for
			// messages above the loaded ones.
			EndlessRecyclerViewScrollListener endlessScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					presenter.loadMessages(adapter.getItemCount(), true);
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					// While dragging or settling, the bubble shows the date of the last visible
					// position, which with reverse layout is the topmost message. A position
					// outside the list, such as -1, is skipped through the caught exception.
					if (newState > RecyclerView.SCROLL_STATE_IDLE){
						adapter.setDateViewType(dateViewType, false);
						try {
							String date = new TimeFormatter(adapter.getMessages().get(linearLayoutManager.findLastVisibleItemPosition()).getDate()).getTimeStringBubble();
							if (date != null){
								bubble.setVisibility(View.VISIBLE);
								bubble.setText(date);
							}
						} catch (IndexOutOfBoundsException ignored){
						}
					} else {
						bubble.setVisibility(View.GONE);
					}
					// When the bottom is reached, newer messages are requested, unless a request
					// is already running or the screen is in simple-message mode, and the down
					// button is closed.
					if (linearLayoutManager.findFirstVisibleItemPosition() == 0){
						if (!loadDown && !getIntent().getExtras().getBoolean("simpleMessage")){
							addItemsDown();
						}
						if (animationFab != null){
							animationFab.clearAnimateOpen();
							closeFabDown();
						}
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy){
					super.onScrolled(recyclerView, dx, dy);
					// The down button opens on any positive vertical scroll step and closes on
					// every other step.
					if (dy > 0){
						openFabDown();
					}else {
						closeFabDown();
					}
				}
			};
			recyclerView.addOnScrollListener(endlessScrollListener);
			// Starts with date type 0. The listener registered next keeps dateViewType in step
			// with later changes.
			adapter.setDateViewType(0, true);
			adapter.setDateViewChanges(type -> dateViewType = type);
			PublishSubject<Boolean> inputListen = PublishSubject.create();
			inputListen.debounce(5, TimeUnit.SECONDS).subscribe(aBoolean -> presenter.sendFlagTypeMessage());
			// Each text change sends the typing flag through the presenter right away, but only
			// when typing notices are enabled for this peer.
			PublishSubject<Boolean> inputListenFirst = PublishSubject.create();
			inputListenFirst.subscribe(aBoolean -> presenter.sendFlagTypeMessage());
			input.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
				                              int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
				                          int before, int count) {
					// Empty text with no shared attachment switches the button to the mic and
					// voice recording; any text switches it to the send icon and click sending.
					if (s.length() <= 0 && getIntent().getExtras().getSerializable("attachmentModel") == null) {
						sendButton.setImageDrawable(ContextCompat.getDrawable(MessengerActivity.this, R.drawable.ic_messages_mic));
						sendTouch(sendButton, input, attach);
					} else {
						sendButton.setImageDrawable(ContextCompat.getDrawable(MessengerActivity.this, R.drawable.ic_messages_send));
						sendClick(sendButton, input);
					}
					if (isNoteAboutTyping(userId)){
						inputListenFirst.onNext(true);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// A non-empty selection replaces the toolbar with the selection bar. An empty
			// selection restores the normal toolbar.
			adapter.setLongClickListener(messageModels -> {
				if (messageModels.size() > 0){
					setLongClickActionBar(messageModels);
				} else {
					setActionBar();
				}
			});
			adapter.setClickListener(messageModel -> setClickDialog(messageModel));
			// Removed so later reads of the intent no longer see a start message id.
			getIntent().removeExtra("startMessageId");
			// Position 0 is the newest message at the bottom, so this scrolls to the end of the
			// conversation.
			downButtonLayout.setOnClickListener(view -> {
				if (recyclerView != null) {
					recyclerView.smoothScrollToPosition(0);
				}
			});
			// Read modes: 0 hides the button, and checkMessages marks incoming messages read
			// locally. 1 lets the button close the dialog without marking on close. 2 lets the
			// button mark everything read now. In 1 and 2 the button shows only while its switch
			// in the settings is on.
			switch (getMarkAsReadMode(userId)) {
				case SettingsShared.READ_WHEN_DIALOG_OPEN:
					readMessageLayout.setVisibility(View.GONE);
					break;
				case SettingsShared.READ_WHEN_DIALOG_CLOSE:
					readMessageLayout.setVisibility(SettingsShared.isShowButtonCloseUnread() ? View.VISIBLE : View.GONE);
					readMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.close_dialogue_unread));
					// Starts as false. Only the close button sets it to true before finishing, so
					// closing by other means keeps the default behaviour.
					presenter.setNotMarkAsReadWhenClose(false);
					readMessageLayout.setOnClickListener(view -> {
						presenter.setNotMarkAsReadWhenClose(true);
						finish();
					});
					break;
				case SettingsShared.NOT_READ:
					readMessageLayout.setVisibility(SettingsShared.isShowButtonRead() ? View.VISIBLE : View.GONE);
					readMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.read_dialogue));
					readMessageLayout.setOnClickListener(view -> {
						presenter.markAsRead();
					});
					break;
			}
		} else {
			// No extras means no peer to show, so the activity closes.
			finish();
		}

	}

	/**
	 * The AnimationFab is created lazily and bound to the down button. openFabDown and
	 * closeFabDown both create it if needed, so either one can be called first.
	 */
	public void openFabDown() {
		if (downButtonLayout.getVisibility() != View.VISIBLE) {
			downButtonLayout.setVisibility(View.VISIBLE);
		}
		if (animationFab == null) {
			animationFab = new AnimationFab();
			animationFab.initDownButton(downButtonLayout);
		}
		animationFab.open();
	}

	public void closeFabDown() {
		if (animationFab == null) {
			animationFab = new AnimationFab();
			animationFab.initDownButton(downButtonLayout);
		}
		animationFab.close();
	}

	/**
	 * A per-peer override applies when "dialogSettingsCustomSwitch" plus the id is set; for
	 * example, userId "42" reads "dialogSettingsCustomSwitch42", and the typing switch then
	 * defaults to true. Otherwise the global setting decides.
	 */
	private boolean isNoteAboutTyping(String userId) {
		return SharedHelper.getBoolean("dialogSettingsCustomSwitch" + userId, false) ? SharedHelper.getBoolean("dialogNoteAboutTypingCustomSwitch" + userId, true) : SettingsShared.isShowWriteMessage();
	}

	/**
	 * Sets the guard before asking for the page with offset -50 and up=false, which is the
	 * downward direction handled in addMessages.
	 */
	private void addItemsDown() {
		loadDown = true;
		presenter.loadMessages(-50, false);
	}

	/**
	 * Puts the button in click-to-send mode. Nothing happens when writing is blocked, which leaves
	 * the no-op listeners from setCanWrite in place. The touch listener is replaced with one that
	 * returns false, so taps reach the click listener. A long press converts the text to voice
	 * through botStartCLick.
	 */
	private void sendClick(final ImageView sendButton, final EditText editText) {
		if (canWrite){
			sendButton.setOnTouchListener((view, motionEvent) -> false);
			sendButton.setOnClickListener(view -> {
				if (OnlineCheck.isOnline()){
					if (editText.getText().toString().length() > 0 || attaches.size() > 0){
						// When the intent carries "deviceInfo", it is appended to the text on
						// every press of send.
						if (getIntent().getStringExtra("deviceInfo") != null){
							editText.setText(editText.getText().toString() + "\n\n" + getIntent().getStringExtra("deviceInfo"));
						}
						// With read-on-reply on, replying marks the dialog read on the server.
						if (SettingsShared.isReadReply()){
							presenter.markAsRead();
						}
						// Sends more than ten attachments as several messages of at most ten each.
						// Example: 23 attachments give 23/10=2 plus 1 for the remainder, so 3
						// chunks, [0,10), [10,20) and [20,23). Exactly 20 gives 2 chunks. Every
						// chunk carries the same text.
						if (attaches.size() > 10){
							ArrayList<ArrayList<com.application.vfeed.post.AttachmentModel>> attachmentModelsResult = new ArrayList<>();
							int chunkCount = attaches.size() / 10;
							if (attaches.size() % 10 > 0){
								chunkCount = chunkCount + 1;
							}
							for (int i = 0; i < chunkCount; i++){
								int start = i * 10;
								int finish = (i + 1) * 10;
								if (i == chunkCount - 1){
									start = i * 10;
									finish = attaches.size();
								}
								ArrayList<com.application.vfeed.post.AttachmentModel> am = new ArrayList<>();
								for (int j = start; j < finish; j++){
									am.add(attaches.get(j));
								}
								attachmentModelsResult.add(am);
							}
							// A chunk with an image to upload goes out through loadAndSend; the
							// other chunks are sent here.
							boolean[] isUploadNeed = new boolean[chunkCount];
							for (int i = 0; i < chunkCount; i++){
								isUploadNeed[i] = checkUploadNeed(attachmentModelsResult.get(i), editText);
							}
							for (int i = 0; i < chunkCount; i++){
								if (!isUploadNeed[i])
									presenter.sendNewMessage(editText.getText().toString(), attachmentModelsResult.get(i), true, editedMessageId);
							}
						} else {
							// A batch that needs an upload has already gone to loadAndSend inside
							// checkUploadNeed. The input is cleared and the method returns early,
							// so the same list is not sent a second time.
							if (checkUploadNeed(attaches, editText)){
								editText.setText("");
								clearAttachesRecyclerView();
								setActionBar();
								return;
							}
							presenter.sendNewMessage(editText.getText().toString(), attaches, true, editedMessageId);
						}
						// Clears the input, the attachment strip and any edit state once the
						// messages have been handed to the presenter.
						try {
							editText.setText("");
							clearAttachesRecyclerView();
							setActionBar();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				} else {
					showToast(getResources().getString(R.string.check_internet));
				}
			});
			sendButton.setOnLongClickListener(view -> {
				botStartCLick();
				return true;
			});
		}
	}

	/**
	 * At the first attachment that holds a bitmap, the whole list is copied and handed to
	 * loadAndSend with the current text, and the method returns true. The caller must then not
	 * send that list itself. It returns false when no attachment holds a bitmap.
	 */
	private boolean checkUploadNeed(ArrayList<com.application.vfeed.post.AttachmentModel> attachesList, EditText editText) {
		for (int i = 0; i < attachesList.size(); i++){
			if (attachesList.get(i).getImageBitmap() != null) {
				presenter.loadAndSend(editText.getText().toString(), new ArrayList<>(attachesList));
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs storage permission; without it a request is made and nothing else happens. The text
	 * must contain a character other than a space. The helper is created once, reused, and
	 * destroyed in onDestroy. When it finishes, the generated voice is uploaded with preview off.
	 */
	public void botStartCLick() {
		if (checkPermissionsStorage()) {
			String text = ((EditText) findViewById(R.id.et_set_message)).getText().toString();
			if (text.replaceAll(" ", "").length() > 0) {
				if (botTextHelper == null) {
					botTextHelper = new BotTextHelper();
				}
				botTextHelper.setBot(this, text, () -> {
					presenter.uploadVoiceMessage(false, wave -> {
					});
				});
			}
		}
	}

	public void clearInput() {
		((EditText) findViewById(R.id.et_set_message)).setText("");
	}

	/**
	 * Moves the cursor to the end so the user keeps typing after the inserted body.
	 */
	private void setInputText(String text) {
		((EditText) findViewById(R.id.et_set_message)).setText(text);
		((EditText) findViewById(R.id.et_set_message)).setSelection(text.length());
	}

	/**
	 * Puts the button in press-and-hold voice mode. Pressing starts recording and hides the input.
	 * Moving drags the record circle, with the thirds of the screen marking send, preview and
	 * cancel. Releasing stops recording and acts on the third where the finger lifted. Nothing is
	 * installed while writing is blocked.
	 */
	private void sendTouch(final ImageView sendButton, final EditText input, final ImageView attach) {
		if (canWrite){
			voiceRecordView = findViewById(R.id.voice_record);
			voiceRecordViewSound = findViewById(R.id.voice_record_sound);
			layoutSound = findViewById(R.id.layout_sound);
			voiceRecCancelText = findViewById(R.id.cancel_voice_rec_layout);
			voiceRecordDurationLayot = findViewById(R.id.layout_voice_message_duration);
			durationRecordTV = findViewById(R.id.duration_voice_record_tv);
			customRecordAudio = new CustomRecordAudio();
			sendButton.setOnLongClickListener(view -> false);
			sendButton.setOnTouchListener((v, event) -> {
				// Pixel sizes of 80 dp and 92 dp, recomputed on every touch event, used to size
				// and place the record circle and the labels.
				int dp80 = new PxToDp().dpToPx(this, 80);
				int dp92 = new PxToDp().dpToPx(this, 92);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A press without audio and storage permission only triggers the
						// permission request; no recording starts.
						if (checkPermissionsAudioRecord()) {
							voiceRecordView.animate().x(displayWidth).setDuration(0).start();
							// The sound ring is placed 140 dp from the right edge and 160 dp above
							// the bottom of the screen, in screen pixels.
							layoutSound.animate().x(displayWidth - new PxToDp().dpToPx(this, 140)).y(DisplayMetrics.getHeight() - new PxToDp().dpToPx(this, 160)).setDuration(0).start();
							voiceRecordView.setImageDrawable(ContextCompat.getDrawable(this, R.color.colorAccent));
							input.setVisibility(View.INVISIBLE);
							sendButton.setVisibility(View.INVISIBLE);
							attach.setVisibility(View.INVISIBLE);
							voiceRecCancelText.setVisibility(View.VISIBLE);
							voiceRecordDurationLayot.setVisibility(View.VISIBLE);
							ResizeWidthAnimation animResize = new ResizeWidthAnimation(voiceRecordView, 0, dp80, 0, dp80);
							animResize.setDuration(100);
							voiceRecordView.startAnimation(animResize);
							if (checkPermissionsAudioRecord()) {
								customRecordAudio.start(volume -> {
									if (volume > 0) {
										// Scales the sound ring by the integer part of the volume.
										// Example: dp80=240 and volume 3 give 240*80*3/80 = 720
										// px. A volume of zero or less shrinks it to 1 px.
										animateVolume(dp80 * 80 * (int) volume / 80);
									} else {
										animateVolume(1);
									}
								});
							}
							// Fires once after 200 ms to swap in the recording icon, then disposes
							// itself.
							timerVoiceRecordLogo = Observable.interval(200, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe(longTimeInterval -> {
								voiceRecordView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_textbar_recording));
								timerVoiceRecordLogo.dispose();
							});
							durationVoiceRecord = 0;
							// Counts whole seconds since the press and keeps the cancel hint and
							// duration label placed relative to the press position, read now:
							// the event is recycled after this call.
							float downX = event.getRawX();
							timerDuration = Observable.interval(1000, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe(longTimeInterval -> {
								durationVoiceRecord++;
								// Keeps the cancel hint and the duration label at fixed offsets
								// from where the press started.
								voiceRecCancelText.animate().x(downX - DisplayMetrics.getWidth() + dp80 * 42 / 80).setDuration(0).start();
								voiceRecordDurationLayot.animate().x(downX - dp80 / 2 - dp92).setDuration(0).start();
								durationRecordTV.setText(new DurationChange().get(durationVoiceRecord));
							});
							((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (checkPermissionsAudioRecord()) {
							voiceRecCancelText.setVisibility(View.VISIBLE);
							voiceRecordDurationLayot.setVisibility(View.VISIBLE);
							// Icon feedback while dragging. The right third shows the recording
							// icon, the middle third the listen icon, and the left third the
							// cancel icon, with the cancel hint and duration label hidden.
							if (event.getRawX() > displayWidth / 3) {
								if (event.getRawX() > displayWidth / 3 * 2) {
									voiceRecordView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_textbar_recording));
								} else {
									voiceRecordView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_textbar_listen_record));
								}
							} else {
								voiceRecordDurationLayot.setVisibility(View.GONE);
								voiceRecCancelText.setVisibility(View.GONE);
								voiceRecordView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_textbar_cancel_record));
							}
							// The circle and labels follow the finger only while it stays more
							// than half a circle away from the right edge.
							if (event.getRawX() < displayWidth - dp80 / 2) {
								voiceRecordView.animate().x(event.getRawX() - dp80 / 2).setDuration(0).start();
								voiceRecordDurationLayot.animate().x(event.getRawX() - dp80 / 2 - dp92).setDuration(0).start();
								voiceRecCancelText.animate().x(event.getRawX() - DisplayMetrics.getWidth() + dp80 * 42 / 80).setDuration(0).start();
								layoutSound.animate().x(event.getRawX() - new PxToDp().dpToPx(this, 100)).y(DisplayMetrics.getHeight() - new PxToDp().dpToPx(this, 160)).setDuration(0).start();
							}
						}
						break;
					// Any other action, such as lifting the finger or a cancelled gesture, ends
					// the recording.
					default:
						if (checkPermissionsAudioRecord()) {
							customRecordAudio.stop();
							ResizeWidthAnimation animResize = new ResizeWidthAnimation(voiceRecordView, dp80, 1, dp80, 1);
							animResize.setDuration(100);
							voiceRecordView.startAnimation(animResize);
							animResize = new ResizeWidthAnimation(voiceRecordViewSound, dp80, 1, dp80, 1);
							animResize.setDuration(100);
							voiceRecordViewSound.startAnimation(animResize);
							voiceRecCancelText.setVisibility(View.GONE);
							voiceRecordDurationLayot.setVisibility(View.GONE);
							sendButton.setVisibility(View.VISIBLE);
							// timerVoiceRecordLogo is checked for null before disposing because
							// both timers are created together on press.
							if (timerVoiceRecordLogo != null) {
								timerVoiceRecordLogo.dispose();
								timerDuration.dispose();
							}

							// Released in the right third: the recording is uploaded and sent
							// straight away, and the input comes back.
							if (event.getRawX() > displayWidth / 3 * 2) {
								input.setVisibility(View.VISIBLE);
								attach.setVisibility(View.VISIBLE);
								presenter.uploadVoiceMessage(false, wave -> {
								});
							} else if (event.getRawX() > displayWidth / 3) {
								voiceRecordDuration = findViewById(R.id.voice_record_duration);
								voiceRecordDuration.setText("00:00");
								voiceRecordPlayLayout = findViewById(R.id.voice_record_play_layout);
								voiceRecordPlayLayout.setVisibility(View.VISIBLE);
								cancelVoiceRecordImage = findViewById(R.id.ic_messages_textbar_record_remove);
								cancelVoiceRecordImage.setVisibility(View.VISIBLE);
								// Removing the preview restores the input, the emoji button and
								// mic mode, and drops the pending recording.
								cancelVoiceRecordImage.setOnClickListener(v1 -> {
									findViewById(R.id.emoji_btn).setVisibility(View.VISIBLE);
									voiceRecordPlayLayout.setVisibility(View.GONE);
									cancelVoiceRecordImage.setVisibility(View.GONE);
									input.setVisibility(View.VISIBLE);
									attach.setVisibility(View.VISIBLE);
									sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_mic));
									sendTouch(sendButton, input, attach);
									voiceRecAttach = null;
								});
								sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_send));
								sendButton.setOnTouchListener((v1, event1) -> false);
								// Sends only after the preview upload has filled voiceRecAttach; a
								// tap before that does nothing. After sending, the button returns
								// to mic mode.
								sendButton.setOnClickListener(v1 -> {
									findViewById(R.id.emoji_btn).setVisibility(View.VISIBLE);
									if (voiceRecAttach != null){
										presenter.sendVoiceMessageToUser(voiceRecAttach);
										voiceRecordPlayLayout.setVisibility(View.GONE);
										cancelVoiceRecordImage.setVisibility(View.GONE);
										input.setVisibility(View.VISIBLE);
										attach.setVisibility(View.VISIBLE);
										sendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_mic));
										sendTouch(sendButton, input, attach);
										voiceRecAttach = null;
									}
								});
								// Uploads in preview mode. Once the model arrives, it is stored
								// for sending, and its duration and waveform player are shown.
								presenter.uploadVoiceMessage(true, attachmentModel -> {
									if (attachmentModel != null){
										voiceRecAttach = attachmentModel;
										voiceRecordDuration
												.setText(new DurationChange().get(attachmentModel.getDuration()));
										playRecVoice(attachmentModel);
									}
								});
							} else {
								input.setVisibility(View.VISIBLE);
								attach.setVisibility(View.VISIBLE);
							}
						}
						break;
				}
				return false;
			});
		}
	}

	/**
	 * Builds the preview player from the recording's waveform, read as a JSON array, and shows it
	 * in place of the emoji button. A waveform that is not valid JSON leaves the preview without a
	 * player.
	 */
	private void playRecVoice(AttachmentModel attachmentModel) {
		hideProgressDialog();
		findViewById(R.id.emoji_btn).setVisibility(View.GONE);
		try {
			JSONArray wave = new JSONArray(attachmentModel.getWaveform());
			final View v = getLayoutInflater().inflate(R.layout.item_message_voice_rec, null);
			roundedImageViews = new ArrayList<>();
			roundedImageViews = new VoiceLayouts().setVoiceRec(v, roundedImageViews, wave);
			((LinearLayout) findViewById(R.id.voice_views_layout)).removeAllViews();
			((LinearLayout) findViewById(R.id.voice_views_layout)).addView(v);
			final ImageView playButton = findViewById(R.id.play_button);
			playButton.setOnClickListener(v1 -> {
				if (OnlineCheck.isOnline()){
					// The stream is bound only when the URL is new. Otherwise the play button just
					// toggles the player that already exists.
					if (CustomMediaPLayer.isNewUrl(attachmentModel.getDocUrl())){
						CustomMediaPLayer.setUrl(attachmentModel.getDocUrl(), new CustomMediaPLayer.MediaPlayerStatusListener() {
							@Override
							public void onPause() {
								playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(),
										R.drawable.ic_messages_textbar_record_play));
							}

							@Override
							public void onPLay() {
								playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(),
										R.drawable.ic_messages_textbar_record_pause));
							}

							@Override
							public void onTime(long time) {
								long count = 0;
								if (attachmentModel.getDuration() > 0){
									// Number of bars to colour out of 68. Example: duration 10 s
									// and time 5000 ms give 68*100*5000/10000/100 = 34, so 35 bars
									// are coloured. A duration of 0 keeps the count at 0, so only
									// the first bar is coloured.
									count = 68 * 100 * time / (attachmentModel.getDuration() * 1000) / 100;
								}
								setVoiceViewsColor(roundedImageViews, 1 + count);
								voiceRecordDuration
										.setText(new DurationChange().get(Math.round(time / 1000)));
							}
						});
						playButton.setImageDrawable(ContextCompat.getDrawable(playButton.getContext(), R.drawable.ic_messages_textbar_record_pause));
					}
					CustomMediaPLayer.playButton();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first count bars get the dark colour and the rest white; a count at or above the list
	 * size colours every bar.
	 */
	private void setVoiceViewsColor(ArrayList<RoundedImageView> roundedImageViews, long count) {
		for (int i = 0; i < roundedImageViews.size(); i++) {
			if (i < count) {
				roundedImageViews.get(i).setImageResource(R.color.blackAlpha);
			} else {
				roundedImageViews.get(i).setImageResource(R.color.vk_white);
			}
		}
	}

	private void animateVolume(int size) {
		// Animates from the ring's current size to the target, so successive volume readings flow
		// into each other.
		ResizeWidthAnimation animResize = new ResizeWidthAnimation(voiceRecordViewSound, voiceRecordViewSound.getWidth(), size, voiceRecordViewSound.getHeight(), size);
		animResize.setDuration(100);
		voiceRecordViewSound.startAnimation(animResize);
	}

	/**
	 * Clears the options menu while messages are selected; setActionBar rebuilds it because it
	 * finds the menu empty.
	 */
	private void setLongClickActionBar(ArrayList<GlobalMessageModel> messageModels) {
		if (menu != null) {
			menu.clear();
		}
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.messenger_action_bar_long_clicked, null);
		ImageView remove = v.findViewById(R.id.header_messages_remove);
		ImageView reply = v.findViewById(R.id.header_messages_reply);
		ImageView forward = v.findViewById(R.id.header_messages_forward);
		ImageView favorite = v.findViewById(R.id.header_messages_favorite);
		ImageView copy = v.findViewById(R.id.header_messages_copy);
		ImageView close = v.findViewById(R.id.header_messages_close);
		TextView count = v.findViewById(R.id.count_tv);
		count.setText(String.valueOf(messageModels.size()));

		close.setOnClickListener(v1 -> {
			adapter.resetLongClicked();
			clearAttachesRecyclerView();
			setActionBar();
		});
		remove.setOnClickListener(v1 -> {
			deleteQuestion(messageModels);
			setActionBar();
		});
		reply.setOnClickListener(v1 -> {
			// Joins the selected ids with a trailing comma; for example, ids 5 and 7 give "5,7,".
			String fvdIds = "";
			for (int i = 0; i < messageModels.size(); i++) {
				fvdIds = fvdIds + messageModels.get(i).getId() + ",";
			}
			com.application.vfeed.post.AttachmentModel attachmentModel = new com.application.vfeed.post.AttachmentModel();
			attachmentModel.setReplyCount(String.valueOf(messageModels.size()));
			attachmentModel.setReplyIds(fvdIds);
			// Removes the first pending reply entry and then jumps the index to the end, so a new
			// reply replaces at most one earlier one.
			for (int i = 0; i < attaches.size(); i++) {
				if (attaches.get(i).getReplyCount() != null) {
					attaches.remove(i);
					i = attaches.size()-1;
				}
			}
			attaches.add(attachmentModel);
			initRecyclerViewAttach();
		});
		forward.setOnClickListener(v1 -> {
			presenter.forwardItems(messageModels);
		});
		favorite.setOnClickListener(v1 -> {
			presenter.favoriteItems(messageModels);
			adapter.resetLongClicked();
			setActionBar();
		});
		copy.setOnClickListener(v1 -> {
			presenter.copyItems(messageModels);
			adapter.resetLongClicked();
			setActionBar();
		});
		actionBar = getSupportActionBar();
		actionBar.setCustomView(v);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		// The toolbar turns white during selection; setActionBar puts the normal colour back.
		findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.vk_white));
	}

	/**
	 * Opens the single-message dialog. Pin appears only in chats, and edit only for outgoing
	 * messages ("1"). The single message is wrapped in a list so the same presenter calls used for
	 * selections apply.
	 */
	private void setClickDialog(GlobalMessageModel messageModel) {
		ArrayList<GlobalMessageModel> messageModels = new ArrayList<>();
		messageModels.add(messageModel);
		View promptsView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_view, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptsView);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		((TextView) promptsView.findViewById(R.id.title_alert))
				.setText("Сообщение");
		TextView reply = promptsView.findViewById(R.id.button_repost_in_wall);
		TextView forward = promptsView
				.findViewById(R.id.button_repost_in_message);
		TextView copy = promptsView.findViewById(R.id.button_repost);
		TextView pin = promptsView.findViewById(R.id.button_4);
		TextView addToFav = promptsView.findViewById(R.id.button_5);
		TextView edit = promptsView.findViewById(R.id.button_6);
		TextView delete = promptsView.findViewById(R.id.button_7);
		promptsView.findViewById(R.id.button_cancel_alert).setVisibility(View.GONE);
		promptsView.findViewById(R.id.button_ok_alert).setVisibility(View.GONE);

		reply.setText("Ответить");
		reply.setOnClickListener(v -> {
			com.application.vfeed.post.AttachmentModel attachmentModel = new com.application.vfeed.post.AttachmentModel();
			attachmentModel.setReplyCount(String.valueOf(1));
			attachmentModel.setReplyIds(String.valueOf(messageModel.getId()));
			for (int i = 0; i < attaches.size(); i++) {
				if (attaches.get(i).getReplyCount() != null) {
					attaches.remove(i);
					i = attaches.size()-1;
				}
			}
			attaches.add(attachmentModel);
			initRecyclerViewAttach();
			alert.cancel();
		});
		forward.setText("Переслать");
		forward.setOnClickListener(v -> {
			presenter.forwardItems(messageModels);
			alert.cancel();
		});
		copy.setText("Копировать текст");
		copy.setVisibility(View.VISIBLE);
		copy.setOnClickListener(v -> {
			alert.cancel();
			presenter.copyItems(messageModels);
		});
		addToFav.setText("В избранное");
		addToFav.setVisibility(View.VISIBLE);
		addToFav.setOnClickListener(v -> {
			presenter.favoriteItems(messageModels);
			alert.cancel();
		});
		if (chatId != null){
			pin.setText("Закрепить");
			pin.setVisibility(View.VISIBLE);
			pin.setOnClickListener(v -> {
				alert.cancel();
				if (presenter != null){
					presenter.pinMessage(messageModel.getId());
				}
			});
		}
		if (messageModel.getOut().equals("1")){
			edit.setText("Редактировать");
			edit.setVisibility(View.VISIBLE);
			edit.setOnClickListener(v -> {
				alert.cancel();
				if (presenter != null){
					editMessage(messageModel);
				}
			});
		}
		delete.setText("Удалить");
		delete.setVisibility(View.VISIBLE);
		delete.setOnClickListener(v -> {
			deleteQuestion(messageModels);
			alert.cancel();
		});
		if (!isFinishing()){
			alert.show();
		}
	}

	/**
	 * Enters edit mode. The next send passes editedMessageId to the presenter, and the closing
	 * cross clears the input, the attachments and the edit id.
	 */
	private void editMessage(GlobalMessageModel messageModel) {
		editMessageLayout.setVisibility(View.VISIBLE);
		editedMessageId = messageModel.getId();
		editMessageBody.setText(messageModel.getBody());
		setInputText(messageModel.getBody());
		// The message's attachments are converted and replace the pending list, so attachments
		// added before editing are dropped.
		attaches = new ArrayList<>(convertAttaches(messageModel));
		initRecyclerViewAttach();
		editMessageClose.setOnClickListener(view -> {
			clearInput();
			clearAttachesRecyclerView();
		});
	}

	/**
	 * Turns the attachments of a received message into send-side models. The attachment string is
	 * type, owner id, "_", id; for example "photo", "-1" and "456" give "photo-1_456". Links also
	 * copy their URL into the link field. A null message or a null list gives an empty list.
	 */
	private ArrayList<com.application.vfeed.post.AttachmentModel> convertAttaches(GlobalMessageModel messageModel) {
		ArrayList<com.application.vfeed.post.AttachmentModel> newAttches = new ArrayList<>();
		if (messageModel != null && messageModel.getAttachmentModels() != null){
			for (int i = 0; i < messageModel.getAttachmentModels().size(); i++){
				com.application.vfeed.post.AttachmentModel attachmentModel = new com.application.vfeed.post.AttachmentModel();
				attachmentModel.setAttachment(messageModel.getAttachmentModels().get(i).getType()
						+ messageModel.getAttachmentModels().get(i).getOwnerId()
						+ "_" + messageModel.getAttachmentModels().get(i).getId());
				attachmentModel.setVideoAccessKey(messageModel.getAttachmentModels().get(i).getAccesKey());
				attachmentModel.setAlbumId(messageModel.getAttachmentModels().get(i).getAlbum_id());
				attachmentModel.setOwnerId(messageModel.getAttachmentModels().get(i).getOwnerId());
				attachmentModel.setExt(messageModel.getAttachmentModels().get(i).getExt());
				attachmentModel.setNameText(messageModel.getAttachmentModels().get(i).getTitle());
				attachmentModel.setUrl(messageModel.getAttachmentModels().get(i).getPhotoUrl());
				attachmentModel.setDocUrl(messageModel.getAttachmentModels().get(i).getDocUrl());
				if (messageModel.getAttachmentModels().get(i).getType() != null
						&& messageModel.getAttachmentModels().get(i).getType().equals("link")){
					attachmentModel.setLink(messageModel.getAttachmentModels().get(i).getDocUrl());
				}
				newAttches.add(attachmentModel);
			}
		} else {
			newAttches = new ArrayList<>();
		}
		return newAttches;
	}

	private void deleteQuestion(final ArrayList<GlobalMessageModel> messageModels) {
		boolean showDeleteAll = true;
		for (int i = 0; i < messageModels.size(); i++){
			// Dates are in seconds. Example: a message sent 90000 s ago is over 86400 s old, so
			// deleting for everyone is not offered.
			if (System.currentTimeMillis() / 1000 - messageModels.get(i).getDate() > TimeUnit.HOURS.toMillis(24) / 1000){
				showDeleteAll = false;
			}
			// An incoming message among those selected also turns the delete-for-everyone option
			// off.
			if (messageModels.get(i).getOut().equals("0")){
				showDeleteAll = false;
			}
		}
		deleteDialog("Удалить?", showDeleteAll, new DialogResult() {
			@Override
			public void onSuccess(boolean isAllChecked) {
				int deleteForAll = 0;
				if (isAllChecked){
					deleteForAll = 1;
				}
				presenter.removeItems(messageModels, deleteForAll);
			}

			// The dialog is asynchronous, so the caller has already restored the normal toolbar by
			// now. Cancelling brings the selection bar back for selections of more than one
			// message.
			@Override
			public void onCancel() {
				if (messageModels.size() > 1){
					setLongClickActionBar(messageModels);
				}
			}
		});
	}

	/**
	 * Callback for deleteDialog. onSuccess receives the checkbox state, and onCancel receives
	 * nothing.
	 */
	private interface DialogResult{
		void onCancel();
		void onSuccess(boolean isAllChecked);
	}

	/**
	 * Not cancelable, so the dialog can only close through ok or cancel, and one of the two
	 * callbacks runs. When the option is offered, the checkbox starts checked and its whole row
	 * toggles it. When it is not offered, the row stays hidden and onSuccess gets false.
	 */
	private void deleteDialog(String title, boolean showDeleteAll, DialogResult result) {
		View promptsView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_view, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptsView);
		builder.setCancelable(false);
		final AlertDialog alert = builder.create();
		((TextView) promptsView.findViewById(R.id.title_alert))
				.setText(title);
		CheckBox checkBox = promptsView.findViewById(R.id.delete_for_all_checkbox);
		TextView ok = promptsView.findViewById(R.id.button_ok_alert);
		TextView cancel = promptsView.findViewById(R.id.button_cancel_alert);
		checkBox.setChecked(false);
		if (showDeleteAll){
			checkBox.setChecked(true);
			promptsView.findViewById(R.id.delete_for_all_layout).setVisibility(View.VISIBLE);
			promptsView.findViewById(R.id.delete_for_all_layout)
					.setOnClickListener(view -> checkBox.setChecked(!checkBox.isChecked()));
		}
		promptsView.findViewById(R.id.button_repost_in_wall).setVisibility(View.GONE);
		promptsView.findViewById(R.id.button_repost_in_message).setVisibility(View.GONE);
		promptsView.findViewById(R.id.button_repost).setVisibility(View.GONE);
		promptsView.findViewById(R.id.button_4).setVisibility(View.GONE);
		promptsView.findViewById(R.id.button_5).setVisibility(View.GONE);
		cancel.setVisibility(View.VISIBLE);
		ok.setVisibility(View.VISIBLE);
		cancel.setText("ОТМЕНА");

		ok.setOnClickListener(view -> {
			result.onSuccess(checkBox.isChecked());
			alert.cancel();
		});
		cancel.setOnClickListener(view -> {
			result.onCancel();
			alert.cancel();
		});
		alert.show();
	}

	/**
	 * Builds a report dialog with one row per reason. The dialog is kept in the alert field so
	 * clickReport's callbacks can close it. The negative button is read after show, because the
	 * dialog creates it then.
	 */
	private void ban(final String ownerId, final String type, final String postId) {
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.alert_dialog_view, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(promptsView);
		builder.setCancelable(true);
		builder.setNegativeButton("Отмена",
				(dialogInterface, i) -> alert.cancel());
		alert = builder.create();
		alert.show();

		Button nButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		nButton.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int dp16 = new PxToDp().dpToPx(this, 16);
		// Margins of 24 dp on the left and 16 dp on the other sides, from dp16 * 3 / 2.
		params.setMargins(dp16 * 3 / 2, dp16, dp16, dp16);
		TextView titleAlert = promptsView.findViewById(R.id.title_alert);
		TextView one = promptsView.findViewById(R.id.button_repost_in_wall);
		TextView two = promptsView.findViewById(R.id.button_repost_in_message);
		one.setVisibility(View.GONE);
		two.setVisibility(View.GONE);
		LinearLayout llVert = promptsView.findViewById(R.id.layout_root);
		TextView spam = new TextView(this);
		TextView abuse = new TextView(this);
		TextView forAdults = new TextView(this);
		TextView drugs = new TextView(this);
		TextView porno = new TextView(this);
		TextView violence = new TextView(this);
		TextView suicide = new TextView(this);
		llVert.addView(spam);
		llVert.addView(abuse);
		llVert.addView(forAdults);
		llVert.addView(drugs);
		llVert.addView(porno);
		llVert.addView(violence);
		llVert.addView(suicide);
		titleAlert.setText("Пожаловаться");
		setItem(spam, params, "Спам", "0", ownerId, type, postId);
		setItem(abuse, params, "Оскорбление", "6", ownerId, type, postId);
		setItem(forAdults, params, "Материал для взрослых", "5", ownerId, type, postId);
		setItem(drugs, params, "Пропаганда наркотиков", "4", ownerId, type, postId);
		setItem(porno, params, "Детская порнография", "1", ownerId, type, postId);
		setItem(violence, params, "Экстремизм/Насилие", "2", ownerId, type, postId);
		setItem(suicide, params, "Призыв к суициду", "8", ownerId, type, postId);
	}

	/**
	 * Styles one reason row and wires it to send that reason's code.
	 */
	private void setItem(TextView textView, LinearLayout.LayoutParams params, String text, String reason, String ownerId, final String type, final String postId) {
		textView.setText(text);
		textView.setLayoutParams(params);
		textView.setTextSize(16);
		textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.black));
		textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		clickReport(reason, textView, ownerId, type, postId);
	}

	/**
	 * Chooses the report method by type: "video" uses video.report with video_id, "photo" uses
	 * photos.report with photo_id, and anything else reports a wall post. The request takes a flat
	 * array of keys and values, and success and error both close the dialog.
	 */
	private void clickReport(final String reason, final TextView textView, String ownerId, final String type, String postId) {
		textView.setOnClickListener(view -> {
			String request = "wall.reportPost";
			String postType = "post_id";
			switch (type) {
				case "video":
					request = "video.report";
					postType = "video_id";
					break;
				case "photo":
					request = "photos.report";
					postType = "photo_id";
					break;
			}
			String[] req = {"owner_id", ownerId,
					postType, postId,
					"reason", reason};
			new GetDataFromVK().setReqParam(request, req, new GetDataFromVK.GetResponseInterface() {
				@Override
				public void getResponseVK(VKResponse response) {
					Toast.makeText(textView.getContext(), "Жалоба отправлена", Toast.LENGTH_SHORT).show();
					alert.cancel();
				}

				@Override
				public void onErrorResponse(String errorResponse) {
					alert.cancel();
				}
			});
		});
	}

	/**
	 * Marks incoming messages read locally first, then saves the list for typing lookups. Outside
	 * simple mode, the first touch on the list loads newer messages, removes its own listener and
	 * consumes that touch.
	 */
	public void showMessages(ArrayList<GlobalMessageModel> messengerModels, GlobalMessageModel pinnedMessage) {
		checkMessages(messengerModels);
		messengerModelsInfo = messengerModels;
		adapter.showMessages(messengerModels);
		if (!getIntent().getExtras().getBoolean("simpleMessage")) {
			recyclerView.setOnTouchListener((v, event) -> {
				addItemsDown();
				recyclerView.setOnTouchListener(null);
				return true;
			});
		}

		noDataText();
		setPinnedMessage(pinnedMessage);
	}

	public void setPinnedMessage(GlobalMessageModel pinnedMessage) {
		if (pinnedMessage == null){
			pinMessageLayout.setVisibility(View.GONE);
		} else {
			pinMessageLayout.setVisibility(View.VISIBLE);
			setPinText(pinMessageBody, pinnedMessage);
			// Tapping the pin reopens the conversation at the pinned message. The presenter is
			// reattached with that id, simple mode is cleared in the intent, and a fresh adapter
			// is loaded.
			pinMessageLayout.setOnClickListener(view -> {
				startMessageId = String.valueOf(pinnedMessage.getId());
				if (startMessageId == null){
					startMessageId = "";
				}
				presenter.detachView();
				presenter.attachView(this, userId, chatId, startMessageId);
				Bundle bundle = new Bundle();
				bundle.putBoolean("simpleMessage", false);
				getIntent().putExtras(bundle);
				adapter = new MessengerAdapter(false, startMessageId);
				recyclerView.setAdapter(adapter);
				presenter.loadMessages();
			});
			// Unpinning asks first. deleteDialog is reused with the delete-for-everyone row
			// hidden.
			pinMessageRemove.setOnClickListener(view -> {
				deleteDialog("Открепить?", false, new DialogResult() {
					@Override
					public void onSuccess(boolean isAllChecked) {
						presenter.unpinMessage();
						pinMessageLayout.setVisibility(View.GONE);
					}

					@Override
					public void onCancel() {

					}
				});
			});
		}
	}

	/**
	 * Shows the body when it has text, or otherwise a label for the first attachment's type. A
	 * message with neither leaves the previous text in place.
	 */
	private void setPinText(TextView textView, GlobalMessageModel pinnedMessage) {
		if (pinnedMessage.getBody() != null && !pinnedMessage.getBody().isEmpty()){
			textView.setText(pinnedMessage.getBody());
		} else if (pinnedMessage.getAttachmentModels() != null &&
				pinnedMessage.getAttachmentModels().size() > 0){
			switch (pinnedMessage.getAttachmentModels().get(0).getType()){
				case "photo":
					textView.setText("Фотография");
					break;
				case "link":
					textView.setText("Ссылка");
					break;
				case "video":
					textView.setText("Видео");
					break;
				case "audio_msg":
					textView.setText("Голосовое сообщение");
					break;
				case "wall":
					textView.setText("Запись со стены");
					break;
				case "audio":
					textView.setText("Аудиозапись");
					break;
				case "poll":
					textView.setText("Опрос");
					break;
				case "market":
					textView.setText("Товар");
					break;
				case "point":
					textView.setText("Место");
					break;
				case "sticker":
					textView.setText("Стикер");
					break;
				default:
					textView.setText("Вложение");
					break;
			}
		}
	}

	/**
	 * Marks incoming messages read locally before adding them. Only a non-empty page reaches the
	 * adapter, and its completion clears loadDown after downward loads.
	 */
	public void addMessages(ArrayList<GlobalMessageModel> messengerModels, boolean up) {
		checkMessages(messengerModels);
		if (messengerModels.size() > 0){
			adapter.addMessages(messengerModels, up, () -> {
				if (!up){
					loadDown = false;
				}
			});
		}
		noDataText();
	}

	public void addLongPollMessages(ArrayList<GlobalMessageModel> messengerModels) {
		checkMessages(messengerModels);
		adapter.addLongPollMessages(messengerModels);
		// Once live messages arrive, the presenter's start message id is cleared.
		presenter.clearStartMessageId();
	}

	/**
	 * In read-on-open mode, incoming messages ("0") are marked read locally before the adapter
	 * shows them.
	 */
	private void checkMessages(ArrayList<GlobalMessageModel> messengerModels) {
		if (getMarkAsReadMode(userId) == SettingsShared.READ_WHEN_DIALOG_OPEN){
			for (GlobalMessageModel messageModel : messengerModels){
				if (messageModel.getOut().equals("0")){
					messageModel.setReadState("1");
				}
			}
		}
	}

	/**
	 * With a per-peer override, only two results are possible: NOT_READ when its read switch is
	 * off, and read-on-open otherwise. Without an override, the global setting decides.
	 */
	private int getMarkAsReadMode(String userId) {
		int mode = SettingsShared.READ_WHEN_DIALOG_OPEN;
		if (SharedHelper.getBoolean("dialogSettingsCustomSwitch" + userId, false)) {
			if (!SharedHelper.getBoolean("dialogReadMessageCustomSwitch" + userId, true)) {
				mode = SettingsShared.NOT_READ;
			}
		} else {
			mode = SettingsShared.getMarkMessagesAsRead();
		}
		return mode;
	}

	public void deleteMessage(int id) {
		adapter.deleteMessage(id);
	}

	public void setReadAllMessages(boolean inbox) {
		if (adapter != null){
			adapter.setReadAllMessages(inbox);
		}
	}

	public void lastMessagesError() {
		adapter.lastMessagesError();
	}

	/**
	 * Shows the empty placeholder exactly when the adapter has no items.
	 */
	private void noDataText() {
		if (adapter.getItemCount() == 0) {
			noDataTextView.setVisibility(View.VISIBLE);
		} else {
			noDataTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Releases the presenter, the adapter, the three timers, the bot helper and the shared media
	 * player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.detachView();
		}
		if (adapter != null) {
			adapter.destroy();
		}
		dispose(timerVoiceRecordLogo);
		dispose(timerDuration);
		dispose(timerWriteText);
		if (botTextHelper != null) {
			botTextHelper.destroy();
		}
		CustomMediaPLayer.destroy();
	}

	private void dispose(Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}

	/**
	 * On API 23 and up, the attachment menu opens only once storage permission is granted;
	 * otherwise a request is made with code 2001.
	 */
	private void intentAfterCheckPermissions(boolean first) {
		int versionCode = Build.VERSION.SDK_INT;
		if (versionCode >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				openAttachMenu();
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
			}
		} else {
			openAttachMenu();
		}
	}

	private void openAttachMenu() {
		AttachmentDialogFragment attachmentDialogFragment = new AttachmentDialogFragment();
		attachmentDialogFragment.show(getSupportFragmentManager(), "botInit");
		// Non-null models are merged into the pending list. Type 1 also asks for location
		// permission and opens the location picker with the current attachments, but returns
		// without merging when both location permissions are denied. A null result turns the typed
		// text into voice, or asks for text when the input is empty.
		attachmentDialogFragment.getResult((_models, type) -> {
			if (_models != null) {
				switch (type) {
					case 1:
						askPermissions();
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
						Intent intent = new Intent(this, LocationAddActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("model", attaches);
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(intent, 1112);
						break;
				}
				addModelstoRecyclerAdapter(_models);
			} else {
				if (((EditText) findViewById(R.id.et_set_message)).getText().toString().length() == 0){
					Toast.makeText(this, "Введите текст", Toast.LENGTH_SHORT).show();
				} else {
					botStartCLick();
				}
			}
		});
	}

	/**
	 * requestPermissions does not exist before API 23, so the NoSuchMethodError is caught and
	 * printed.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void askPermissions() {
		String[] permissions = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};
		int requestCode = 200;
		try {
			requestPermissions(permissions, requestCode);
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks audio first, then storage, requesting whichever is missing and returning false. Below
	 * API 23 it returns true without checking.
	 */
	private boolean checkPermissionsAudioRecord() {
		int versionCode = Build.VERSION.SDK_INT;
		if (versionCode >= 23) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
					== PackageManager.PERMISSION_GRANTED) {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					return true;
				} else {
					intentAfterCheckPermissions(true);
					return false;
				}
			} else {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2002);
				return false;
			}
		}
		return true;
	}

	private boolean checkPermissionsStorage() {
		int versionCode = Build.VERSION.SDK_INT;
		if (versionCode >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
				return false;
			}
		}
		return true;
	}

	/**
	 * Only request code 2001 is handled: a toast asks again if storage is still denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 2001:
				int versionCode = Build.VERSION.SDK_INT;
				if (versionCode >= 23) {
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, "Предоставьте разрещение для доступа к памяти устройства, пожалуйста", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	/**
	 * Switches on the result code. A null intent is ignored. Result 222 comes from the upload
	 * viewer: with "upload" set, its models are merged; otherwise the attachment dialog reopens
	 * with them, and its result is handled as in openAttachMenu.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			ArrayList<com.application.vfeed.post.AttachmentModel> models = null;
			switch (resultCode) {
				case RESULT_ATTACH_MEDIA:
					models = (ArrayList<com.application.vfeed.post.AttachmentModel>) bundle.getSerializable("model");
					addModelstoRecyclerAdapter(models);
					break;
				case LocationAddActivity.RESULT_LOCATION:
					models = (ArrayList<com.application.vfeed.post.AttachmentModel>) bundle.getSerializable("model");
					addModelstoRecyclerAdapter(models);
					break;
				case 222:
					IntentAttachmentsModel intentAttachmentsModel = (IntentAttachmentsModel) intent.getSerializableExtra("upload_viewer_images");
					if (intentAttachmentsModel != null) {
						models = intentAttachmentsModel.getAttachmentModels();
					}
					if (intent.getBooleanExtra("upload", false) && models != null) {
						addModelstoRecyclerAdapter(models);
					} else {
						AttachmentDialogFragment attachmentDialogFragment = new AttachmentDialogFragment();
						attachmentDialogFragment.show(getSupportFragmentManager(), "");
						attachmentDialogFragment.setData(models);
						attachmentDialogFragment.getResult((_models, type) -> {
							if (_models != null) {
								switch (type) {
									case 1:
										askPermissions();
										if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
												!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
												!= PackageManager.PERMISSION_GRANTED) {
											return;
										}
										Intent _intent = new Intent(this, LocationAddActivity.class);
										Bundle bundle1 = new Bundle();
										bundle1.putSerializable("model", attaches);
										_intent.putExtras(bundle1);
										_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivityForResult(_intent, 1112);
										break;
								}
								addModelstoRecyclerAdapter(_models);
							} else {
								if (((EditText) findViewById(R.id.et_set_message)).getText().toString().length() == 0){
									Toast.makeText(this, "Введите текст", Toast.LENGTH_SHORT).show();
								} else {
									botStartCLick();
								}
							}
						});
					}
					break;
			}
		}
	}

	/**
	 * Merge rule. An empty list is replaced by a copy of the new models. Otherwise, a new location
	 * model replaces the existing location entry. Any other model is appended only once the scan
	 * reaches the last entry with every entry so far being a location or having a non-null URL
	 * different from its own. An entry with a matching URL, or with no URL and no location type,
	 * stops the scan without adding.
	 */
	private void addModelstoRecyclerAdapter(ArrayList<com.application.vfeed.post.AttachmentModel> models) {
		if (attaches.size() == 0) {
			attaches = new ArrayList<>(models);
		} else {
			// Example: the list holds one photo with URL A. A model with URL B reaches the last
			// entry and is appended, while a model with URL A stops the scan and is dropped.
			for (int i = 0; i < models.size(); i++) {
				for (int j = 0; j < attaches.size(); j++) {
					if (attaches.get(j).getType() != null && attaches.get(j).getType().equals("location_id")) {
						if ("location_id".equals(models.get(i).getType())) {
							attaches.set(j, models.get(i));
							break;
						} else if (j == attaches.size() - 1) {
							attaches.add(models.get(i));
						}
					} else if (attaches.get(j).getUrl() != null && !attaches.get(j).getUrl().equals(models.get(i).getUrl())) {
						if (j == attaches.size() - 1) {
							attaches.add(models.get(i));
						}
					} else {
						break;
					}
				}
			}
		}
		initRecyclerViewAttach();
	}

	/**
	 * Builds a new strip adapter over the current list each time. A selection in the strip
	 * replaces the list, and UploadAttaches pushes upload progress into the adapter. The send
	 * button then picks click mode when attachments remain, and voice mode otherwise.
	 */
	private void initRecyclerViewAttach() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerViewAttach = findViewById(R.id.recycler_new_post);
		recyclerViewAttach.setLayoutManager(layoutManager);
		adapterAttach = new AdapterNewPost(attaches);
		recyclerViewAttach.setAdapter(adapterAttach);
		adapterAttach.setClickListener(selectedModels -> attaches = selectedModels);
		new UploadAttaches(attaches, updatedAttaches -> adapterAttach.updateItems(updatedAttaches));
		if (attaches.size() > 0) {
			ImageView sendButtonImage = findViewById(R.id.send);
			sendButtonImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_messages_send));
			sendClick(sendButton, (EditText) findViewById(R.id.et_set_message));
		} else {		
			sendTouch(sendButton, (EditText) findViewById(R.id.et_set_message), (ImageView) findViewById(R.id.attach));
		}
	}

	/**
	 * Also ends edit mode: the edit bar is hidden and the next send is a new message again.
	 */
	public void clearAttachesRecyclerView() {
		attaches.clear();
		editMessageLayout.setVisibility(View.GONE);
		editedMessageId = -1;
		initRecyclerViewAttach();
	}

	private void setActionBar() {
		// The menu is rebuilt only when selection mode emptied it, first without the notification
		// item and then with it once push settings arrive.
		if (menu != null && menu.size() == 0){
			createMenu(menu, true, true);
			checkNotificationOn(isOn -> createMenu(menu, isOn, false));
		}
		setTitle("");
		actionBarView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.messenger_action_bar, null);

		// Below API 21 the card's corner radius is set to 1.
		if (Build.VERSION.SDK_INT < 21){
			((CardView) actionBarView.findViewById(R.id.card)).setRadius(1f);
		}
		TextView userName = actionBarView.findViewById(R.id.user_name);
		if (getIntent().getExtras() != null){
			userName.setText(getIntent().getExtras().getString("title"));
			// Chats show the member count with the word ending chosen by EndOfWords. Direct
			// dialogs show online, last seen or offline.
			if (getIntent().getExtras().getString("chatUsersCount") != null) {
				String chatUsersCount = getIntent().getExtras().getString("chatUsersCount");
				chatUsersCount = new EndOfWords("участник", "участника", "участников", "участников").setEndOfWords(chatUsersCount);
				((TextView) actionBarView.findViewById(R.id.status)).setText(chatUsersCount);
			} else {
				String online = "не в сети";
				if (getIntent().getExtras().getString("online") != null){
					if (getIntent().getExtras().getString("online").equals("1")){
						online = "онлайн";
					} else if (getIntent().getExtras().getLong("lastSeen") > 0){
						String sex = "";
						if (getIntent().getExtras().getString("sex") != null){
							switch (getIntent().getExtras().getString("sex")){
								case "2":
									sex = "";
									break;
								case "1":
									sex = "а";
									break;
								default:
									sex = "(а)";
									break;
							}
						}
						online = "был" + sex + " в сети " + new TimeFormatter(getIntent().getExtras().getLong("lastSeen")).getTimeStringFeed();
					}
					if (getIntent().getExtras().getString("onlineMobile") != null){
						actionBarView.findViewById(R.id.online_mob).setVisibility(View.VISIBLE);
					}
				}

				((TextView) actionBarView.findViewById(R.id.status)).setText(online);
			}
			if (DisplayMetrics.isNightMode()){
				findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.night_mode_toolbar_background));
			} else {
				findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(), R.color.colorAccent));
			}
			// Above KITKAT, the card shows the peer photo plus up to three chat photos, one view
			// per extra photo. Older versions use a single round image instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
				ImageView userImage = actionBarView.findViewById(R.id.user_image);
				Picasso.with(this).load(getIntent().getExtras().getString("userPhoto")).into(userImage);
				if (getIntent().getExtras().getStringArrayList("chatPhotos") != null) {
					ArrayList<String> photos = getIntent().getExtras().getStringArrayList("chatPhotos");
					if (photos.size() > 0){
						actionBarView.findViewById(R.id.chat_2).setVisibility(View.VISIBLE);
						Picasso.with(actionBarView.getContext()).load(photos.get(0)).into((ImageView) actionBarView.findViewById(R.id.chat_2));
					}
					if (photos.size() > 1){
						actionBarView.findViewById(R.id.layout_chat).setVisibility(View.VISIBLE);
						Picasso.with(actionBarView.getContext()).load(photos.get(1)).into((ImageView) actionBarView.findViewById(R.id.chat_3));
					}
					if (photos.size() > 2){
						actionBarView.findViewById(R.id.chat_4).setVisibility(View.VISIBLE);
						Picasso.with(actionBarView.getContext()).load(photos.get(2)).into((ImageView) actionBarView.findViewById(R.id.chat_4));
					}
				}

			} else {
				actionBarView.findViewById(R.id.card).setVisibility(View.GONE);
				ImageView roundImage = actionBarView.findViewById(R.id.round_image);
				roundImage.setVisibility(View.VISIBLE);
				Picasso.with(this).load(getIntent().getExtras().getString("userPhoto")).into(roundImage);
			}
			// Only direct dialogs open the peer's profile when the photo or the name is tapped.
			if (chatId == null){
				actionBarView.findViewById(R.id.photo_layout).setOnClickListener(v -> new ClickUser(actionBarView.getContext(), userId));
				userName.setOnClickListener(v -> new ClickUser(actionBarView.getContext(), userId));
			}
			actionBar = getSupportActionBar();
			actionBar.setCustomView(actionBarView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Type 0 shows online, type 1 shows last seen, type 2 is typing in a direct dialog, and type 3
	 * is typing by member userIdType in a chat. Each typing notice disposes the previous timer, so
	 * only the latest one reverts the status after 5 s.
	 */
	public void setUserOnlineStatus(int typeOnline, long date, int userIdType) {
		switch (typeOnline){
			case 0:
				((TextView) actionBarView.findViewById(R.id.status)).setText("онлайн");
				break;
			case 1:
				((TextView) actionBarView.findViewById(R.id.status)).setText("был в сети " + new TimeFormatter(date).getTimeStringFeed());
				break;
			case 2:
				if (chatId == null){
					dispose(timerWriteText);
					((TextView) actionBarView.findViewById(R.id.status)).setText("набирает текст...");
					timerWriteText = Observable.interval(5000, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe(longTimeInterval -> {
						timerWriteText.dispose();
						((TextView) actionBarView.findViewById(R.id.status)).setText("онлайн");
					});
				}
				break;
			case 3:
				if (chatId != null){
					// Finds the typing member's name in the last shown list, then sets the index
					// to the end so only the first match is used. A member with no message in that
					// list shows nothing.
					for (int i = 0; i < messengerModelsInfo.size(); i++){
						if (messengerModelsInfo.get(i).getFromID().equals(String.valueOf(userIdType))){
							String userName = messengerModelsInfo.get(i).getUserName();
							i = messengerModelsInfo.size()-1;
							dispose(timerWriteText);
							// Captured before overwriting, so the timer can put this exact status
							// text back.
							String oldText = ((TextView) actionBarView.findViewById(R.id.status)).getText().toString();
							((TextView) actionBarView.findViewById(R.id.status)).setText(userName + " набирает текст...");
							timerWriteText = Observable.interval(5000, TimeUnit.MILLISECONDS).timeInterval().observeOn(AndroidSchedulers.mainThread()).subscribe(longTimeInterval -> {
								timerWriteText.dispose();
								((TextView) actionBarView.findViewById(R.id.status)).setText(oldText);
							});
						}
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Result code 12345 is what the caller receives after a back press; it is set before
		// super finishes the activity.
		setResult(12345, new Intent());
		super.onBackPressed();
		// Runs after super, which has already started finishing the activity.
		hideProgressDialog();
		adapter.destroy();
	}

	/**
	 * Stops the adapter and detaches the presenter, and clears the stored open-conversation id
	 * until the next resume sets it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.destroy();
		}
		if (presenter != null){
			presenter.detachView();
		}
		MessengerDialogOpenId.setId(null);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Posted to run after resume. The toolbar is rebuilt and the presenter is reattached with
		// start id "0" before loading and long polling. The chat id takes priority over the user
		// id for the open-conversation id, and with no ids and no extras the activity finishes.
		downButtonLayout.post(() -> {
			FvdFlag.setIsFvd(false);
			setActionBar();
			if (presenter != null){
				presenter.attachView(this, userId, chatId, "0");
				presenter.loadMessages();
				presenter.startLongpollListener();
			}
			if (userId != null) {
				if (chatId != null) {
					MessengerDialogOpenId.setId(chatId);
				} else {
					MessengerDialogOpenId.setId(userId);
				}
			} else {
				if (getIntent().getExtras() != null) {
					if (getIntent().getExtras().getString("chatID") != null) {
						MessengerDialogOpenId.setId(getIntent().getExtras().getString("chatID"));
					} else {
						MessengerDialogOpenId.setId(getIntent().getExtras().getString("userID"));
					}
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Builds the menu without the notification item at once, then rebuilds it when the
	 * push-settings lookup answers.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu optionsMenu) {
		createMenu(optionsMenu, true, true);
		checkNotificationOn(isOn -> createMenu(optionsMenu, isOn, false));
		return true;
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Settings returned for the peer report notifications as off; no settings report them as on.
	 * The chat id replaces the user id when present.
	 */
	public void checkNotificationOn(Result result) {
		boolean isChat = false;
		String id = userId;
		if (chatId != null){
			isChat = true;
			id = chatId;
		}
		new GetPushSettings().get(isChat, id, new GetPushSettings.ResultListener() {
			@Override
			public void onSuccess(int sound, long time) {
				result.onResult(false);
			}

			@Override
			public void onNull() {
				result.onResult(true);
			}
		});
	}

	public interface Result{
		void onResult(boolean isNotificationsOn);
	}

	/**
	 * Keeps a reference to the menu for later rebuilds. With first set, the notification item is
	 * left out until its state is known. Chat-only items depend on the "chatID" extra, and the
	 * join or leave choice follows chatState.
	 */
	public void createMenu(Menu _menu, boolean isNotificationsOn, boolean first) {
		menu = _menu;
		menu.clear();
		menu.add(0, MARK_AS_READ, 0, "Пометить как прочитанное");
		menu.add(0, SHOW_ATTACHES, 0, "Показать вложения");
		if (!first) {
			if (isNotificationsOn) {
				menu.add(0, HIDE_NOTIFICATIONS, 0, "Отключить уведомления");
			} else {
				menu.add(0, SHOW_NOTIFICATIONS, 0, "Включить уведомления");
			}
		}
		menu.add(0, CLEAR_HISTORY, 0, "Очистить историю");
		if (getIntent().getExtras().getString("chatID") != null) {
			if (chatState != null && chatState.equals("left")) {
				menu.add(0, COMEBACK_CHAT, 0, "Вернуться в беседу");
			} else {
				menu.add(0, LEAVE_CHAT, 0, "Покинуть беседу");
			}
			menu.add(0, SETTINGS, 0, "Настройки беседы");
		} else {
			menu.add(0, SETTINGS, 0, "Настройки диалога");
		}
		menu.add(0, COPY_LINK, 0, "Скопировать ссылку");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isChat = false;
		String id = userId;
		if (chatId != null){
			isChat = true;
			id = chatId;
		}
		switch (item.getItemId()) {
			case MARK_AS_READ:
				markAsRead();
				break;
			// Up finishes when other activities are below this one in the task. As the task root,
			// it opens MainActivity on the dialog list instead.
			case android.R.id.home:
				if (!isTaskRoot()) {
					finish();
				} else {
					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("fragment", "fragment_dialog");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			case SHOW_ATTACHES:
				Intent intent = new Intent(this, AttachmentsDialogActivity.class);
				if (chatId != null){
					intent.putExtra("chatId", chatId);
				} else {
					intent.putExtra("userId", userId);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case LEAVE_CHAT:
				leaveChat();
				break;
			case COMEBACK_CHAT:
				comeBackToChat();
				break;
			case SETTINGS:
				presenter.clickSettings();
				break;
			case SHOW_NOTIFICATIONS:
				// The peer kind and id chosen at the top of this method go to the presenter for
				// the notification actions.
				presenter.dialogShowNotifications(isChat, id);
				break;
			case HIDE_NOTIFICATIONS:
				presenter.dialogSetDontDisturbTime(isChat, id);
				break;
			case CLEAR_HISTORY:
				presenter.clearHistory();
				break;
			case COPY_LINK:
				getInviteLink();
				break;
			default:
				return false;
		}
		return true;
	}

	private void getInviteLink() {
		if (chatId != null){
			// A chat's peer id is the chat id offset by 2,000,000,000; for example, chat "5" gives
			// 2000000005.
			int peerId = 2000000000 + Integer.valueOf(chatId);
			VKRequest request = new VKRequest("messages.getInviteLink", VKParameters.from("peer_id", peerId));
			request.executeWithListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(VKResponse response) {
					try {
						// A null link means no invite link is available, and a toast says so; a
						// malformed response shows the same toast.
						if (!response.json.getJSONObject("response").isNull("link")){
							String link = response.json.getJSONObject("response").getString("link");
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("", link);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getApplicationContext(), "Скопировано", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"Вам недоступны ссылки для приглашения в этот чат.", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(),
								"Вам недоступны ссылки для приглашения в этот чат.", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(VKError error) {
					if (!isFinishing()){
						// While the activity is alive, an error whose text contains "code: 6"
						// retries after 500 ms; any other error shows the no-access toast.
						if (error.toString().contains("code: 6")){
							new Handler().postDelayed(() -> getInviteLink(), 500);
						} else {
							Toast.makeText(getApplicationContext(),
									"Вам недоступны ссылки для приглашения в этот чат.", Toast.LENGTH_SHORT).show();
						}
						super.onError(error);
					}
				}
			});
		}
	}

	/**
	 * Uses the user id as the peer for direct dialogs, and the offset chat id for chats. An error
	 * whose text contains "code: 6" retries after 1 s.
	 */
	private void markAsRead() {
		int peerId = Integer.valueOf(userId);
		if (chatId != null){
			peerId = 2000000000 + Integer.valueOf(chatId);
		}
		VKRequest request = new VKRequest("messages.markAsRead", VKParameters.from("peer_id", peerId));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Toast.makeText(DisplayMetrics.getContext(), "Помеченно как прочитанное", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(VKError error) {
				if (!isFinishing()){
					if (error.toString().contains("code: 6")){
						new Handler().postDelayed(() -> markAsRead(), 1000);
					}
					super.onError(error);
				}
			}
		});
	}

	/**
	 * Removes the stored own "ownerId" from the chat. Success only shows a toast; chatState is not
	 * changed here. Errors containing "code: 6" retry after 1 s.
	 */
	private void leaveChat() {
		VKRequest request = new VKRequest("messages.removeChatUser",
				VKParameters.from("chat_id", chatId,
						"user_id", SharedHelper.getString("ownerId", "")));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Toast.makeText(DisplayMetrics.getContext(),
						"Вы покинули беседу", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(VKError error) {
				if (!isFinishing()){
					if (error.toString().contains("code: 6")){
						new Handler().postDelayed(() -> leaveChat(), 1000);
					}
					super.onError(error);
				}
			}
		});
	}

	/**
	 * Adds the stored own "ownerId" back to the chat. Errors containing "code: 6" retry after 500
	 * ms while the activity is alive.
	 */
	private void comeBackToChat() {
		VKRequest request = new VKRequest("messages.addChatUser",
				VKParameters.from("chat_id", chatId,
						"user_id", SharedHelper.getString("ownerId", "")));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Toast.makeText(DisplayMetrics.getContext(),
						"Вы добавились в беседу", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(VKError error) {
				if (!isFinishing()){
					if (error.toString().contains("code: 6")){
						new Handler().postDelayed(() -> comeBackToChat(), 500);
					}
					super.onError(error);
				}
			}
		});
	}

	private void fragmentInit(Fragment fragment, String name) {
		if (name != null) {
			Bundle bundle = new Bundle();
			bundle.putString("id", name);
			fragment.setArguments(bundle);
		}
		startActivity(new Intent(this, MainActivity.class));
	}

	/**
	 * Read by sendClick and sendTouch, which install nothing while it is false. setCanWrite(false)
	 * replaces the input listeners with no-ops, stops the field taking focus and sets a hint.
	 * Setting it back to true restores no listeners by itself.
	 */
	private boolean canWrite = true;
	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
		if (!canWrite){
			sendButton.setOnClickListener((view) -> {});
			sendButton.setOnLongClickListener(view -> false);
			sendButton.setOnTouchListener((view, motionEvent) -> false);
			findViewById(R.id.et_set_message).setFocusable(false);
			findViewById(R.id.emoji_btn).setOnClickListener((view) ->{});
			findViewById(R.id.attach).setOnClickListener(view ->{});
			((EditText)findViewById(R.id.et_set_message)).setHint("Отправка ограничена");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// While the drawer is closed, every touch goes through the gesture detector before the
		// views. A fling it consumes stops normal dispatch.
		if (!((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START | Gravity.LEFT)) {
			if (gestureDetector != null) {
				if (gestureDetector.onTouchEvent(ev)) {
					return true;
				}
			}
		}
		// A StackOverflowError during dispatch is printed, and the event is reported as consumed.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (StackOverflowError e) {
			e.printStackTrace();
			return true;
		}
	}
}
