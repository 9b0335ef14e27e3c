/*
 * Binds User rows in a RecyclerView, either as plain friend rows or as friend-request rows with
 * accept and cancel buttons. The list can be replaced with setData, extended with addData, or
 * extended with global search results through addAllUserSearchResult. addAllUserSearchResult marks
 * where those results begin, so onBindViewHolder shows a header above that row. In request mode
 * the buttons send friends.add or friends.delete and drop the row through removeAt once the call
 * completes. Row taps go to the ItemClickListener given by setClickListener.
 */
package com.application.vfeed.section.friends;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.model.User;
import com.application.vfeed.utils.DisplayMetrics;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {
    /**
     * Stored by reference: the constructor and setData keep the given list, and removeAt and the
     * add methods change it in place.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Index of the first appended global search result, or -1 when there is none; the row at this
     * index shows the global search header.
     */
    private int globalSearchPosition = -1;
    /**
     * When true, the alphabetical sort letters are hidden.
     */
    private boolean isSearch;
    /**
     * Turns on the request layout, but only while FriendsData has no owner id.
     */
    private boolean isRequest;
    /**
     * Selects the single cancel button for sent requests instead of accept and hide.
     */
    private boolean isOut;

    private ItemClickListener mClickListener;

    public FriendsAdapter(ArrayList<User> users, boolean isSearch, boolean isRequest, boolean isOut) {
        this.globalSearchPosition = -1;
        this.users = users;
        this.isSearch = isSearch;
        this.isRequest = isRequest;
        this.isOut = isOut;
    }

    /**
     * Leaves users as the initial empty list and isOut false; rows arrive later through setData or
     * the add methods.
     */
    public FriendsAdapter(boolean isSearch, boolean isRequest) {
        this.isSearch = isSearch;
        this.isRequest = isRequest;
    }

    /**
     * Replaces the list, clears the global search marker and redraws every row.
     */
    public void setData(ArrayList<User> users) {
        this.users = users;
        globalSearchPosition = -1;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<User> users) {
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Only the first call records the boundary. With 4 rows already shown, the header goes on
     * index 4 (the fifth row), and later calls just append after it.
     */
    public void addAllUserSearchResult(ArrayList<User> users) {
        if (globalSearchPosition == -1) {
            globalSearchPosition = this.users.size();
        }
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // If inflation runs out of memory, the app's launch intent is started with
        // FLAG_ACTIVITY_CLEAR_TOP, and a holder wrapping the parent view is returned so the method
        // still yields a holder.
        try {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_friends_item, parent, false);
            holder = new ViewHolder(view);
        } catch (OutOfMemoryError e) {
            Intent i = DisplayMetrics.getContext().getPackageManager()
                    .getLaunchIntentForPackage(DisplayMetrics.getContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DisplayMetrics.getContext().startActivity(i);
            holder = new ViewHolder(parent);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Context context = holder.imageView.getContext();
        // Every view here is set on each bind in both directions, because recycled holders keep
        // the state of the user they showed before.
        if (position == globalSearchPosition) {
            holder.globalSearchLayout.setVisibility(View.VISIBLE);
        } else {
            holder.globalSearchLayout.setVisibility(View.GONE);
        }
        Picasso.with(context).load(users.get(position).getPhoto100()).into(holder.imageView);

        //онлайн с компьютера
        holder.onlineLayout.setVisibility(View.GONE);
        // Online status is a string flag; only "1" shows the indicator.
        if (users.get(position).getOnline() != null) {
            if (users.get(position).getOnline().equals("1")) {
                holder.onlineLayout.setVisibility(View.VISIBLE);
            }
        }

        //с мобильного
        holder.onlineMobileLayout.setVisibility(View.GONE);
        // A mobile flag of "1" hides the desktop indicator and shows the mobile one, so at most
        // one of the two is visible.
        if (users.get(position).getOnlineMobile() != null) {
            if (users.get(position).getOnlineMobile().equals("1")) {
                holder.onlineLayout.setVisibility(View.GONE);
                holder.onlineMobileLayout.setVisibility(View.VISIBLE);
            }
        }

        //сортировка по буквам
        holder.sortTV.setVisibility(View.GONE);
        // The letter header appears only outside search mode, and only for users that carry a sort
        // letter.
        if (users.get(position).getSort() != null && !isSearch) {
            holder.sortTV.setVisibility(View.VISIBLE);
            holder.sortTV.setText(users.get(position).getSort());
        }

        // The lambda captures the bind-time position, so the size check skips taps made after the
        // list has shrunk below it.
        holder.mainLayout.setOnClickListener(v -> {
            if (position < users.size()) {
                mClickListener.onItemClick(users.get(position));
            }
        });

        holder.line.setVisibility(View.GONE);
        // Request rows show the name at the top with buttons. Otherwise, including whenever
        // FriendsData has an owner id, only the centered name is shown.
        if (isRequest && FriendsData.getOwnerId() == null) {
            holder.line.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(users.get(position).getFirstName() + " " + users.get(position).getLastName());
            holder.acceptReq.setVisibility(View.VISIBLE);
            holder.cancelReq.setVisibility(View.VISIBLE);
            holder.messageUp.setVisibility(View.VISIBLE);
            holder.messageDown.setVisibility(View.GONE);
            holder.messageUp.setTextColor(ContextCompat.getColor(context, R.color.gray));
            // Text under the name is one of four cases: message above and place below when both
            // exist; message only; place alone in a lighter gray; or nothing, with messageUp
            // hidden. getCityTitle is compared without a null check, so request rows need a
            // non-null city title.
            if (users.get(position).getDescription() != null) {
                if (!users.get(position).getCityTitle().equals("")) {
                    holder.messageUp.setText(users.get(position).getDescription());
                    holder.messageDown.setVisibility(View.VISIBLE);
                    holder.messageDown.setText(users.get(position).getCityTitle());
                } else {
                    holder.messageUp.setText(users.get(position).getDescription());
                }
            } else {
                if (!users.get(position).getCityTitle().equals("")) {
                    holder.messageUp.setText(users.get(position).getCityTitle());
                    holder.messageUp.setTextColor(ContextCompat.getColor(context, R.color.grayLight));
                } else {
                    holder.messageUp.setVisibility(View.GONE);
                }
            }
            // For incoming requests, accept calls friends.add and hide calls friends.delete. For
            // sent requests, a single button calls friends.delete. A row is removed only after its
            // request completes, found by its user, since earlier rows may have gone meanwhile.
            if (!isOut) {
                holder.acceptReq.setOnClickListener(v -> {
                    if (position < users.size()) {
                        User user = users.get(position);
                        VKRequest request = new VKRequest("friends.add",
                                VKParameters.from("user_id", user.getId()));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                // The toast and removal happen only if the context is not a
                                // finishing AppCompatActivity. No error callback is set, so a
                                // failed call leaves the row in place.
                                if (context != null && (!(context instanceof AppCompatActivity) || !((AppCompatActivity) context).isFinishing())) {
                                    Toast.makeText(DisplayMetrics.getContext(), "Добавлен", Toast.LENGTH_SHORT).show();
                                    removeAt(users.indexOf(user));
                                }
                            }
                        });
                    }
                });
                holder.cancelReq.setOnClickListener(v -> {
                    if (position < users.size()) {
                        User user = users.get(position);
                        VKRequest request = new VKRequest("friends.delete",
                                VKParameters.from("user_id", user.getId()));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                // Hiding toasts on the row's context without the finishing check
                                // used by accept.
                                Toast.makeText(context, "Скрыт", Toast.LENGTH_SHORT).show();
                                removeAt(users.indexOf(user));
                            }
                        });
                    }
                });
            } else {
                // Sent requests relabel the accept button as cancel and hide the second button. No
                // toast is shown when the call succeeds.
                holder.cancelReq.setVisibility(View.GONE);
                holder.acceptReq.setText("Отменить");

                holder.acceptReq.setOnClickListener(v -> {
                    if (position < users.size()) {
                        User user = users.get(position);
                        VKRequest request = new VKRequest("friends.delete",
                                VKParameters.from("user_id", user.getId()));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                removeAt(users.indexOf(user));
                            }
                        });
                    }
                });
            }
        } else {
            // Plain rows show only the centered full name.
            holder.nameCenter.setVisibility(View.VISIBLE);
            holder.nameCenter.setText(users.get(position).getFirstName() + " " + users.get(position).getLastName());
        }
    }

    public void removeAt(int position) {
        // Out-of-range positions (-1 for a user already removed) are ignored. The range notify
        // rebinds the later rows, so their captured positions move down by one.
        if (position >= 0 && users.size() > position) {
            users.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, users.size());
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up every row view once. In night mode the divider line gets the night color, read
     * through the app-wide context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout mainLayout;
        private ImageView imageView;
        private TextView name;
        private TextView nameCenter;
        private RelativeLayout onlineLayout;
        private RelativeLayout onlineMobileLayout;
        private TextView sortTV;
        private TextView messageUp;
        private TextView messageDown;
        private Button acceptReq;
        private Button cancelReq;
        private View line;
        private View globalSearchLayout;

        public ViewHolder(View v) {
            super(v);

            mainLayout = v.findViewById(R.id.main_layout);
            imageView = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            nameCenter = v.findViewById(R.id.name_center);
            onlineLayout = v.findViewById(R.id.online_layout);
            onlineMobileLayout = v.findViewById(R.id.online_mobile_layout);
            sortTV = v.findViewById(R.id.sort_tv);
            messageUp = v.findViewById(R.id.message_up);
            messageDown = v.findViewById(R.id.message_down);
            acceptReq = v.findViewById(R.id.accept_button);
            cancelReq = v.findViewById(R.id.cancel_button);
            line = v.findViewById(R.id.line);
            globalSearchLayout = itemView.findViewById(R.id.global_search_layout);
            if (DisplayMetrics.isNightMode()) {
                line.setBackgroundColor(
                        ContextCompat.getColor(
                                DisplayMetrics.getContext(),
                                R.color.night_mode_poll_unchecked
                        ));
            }
        }
    }

    /**
     * Must be called before any row is tapped, because the row click calls the listener without a
     * null check.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Receives the User of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(User user);
    }
}
