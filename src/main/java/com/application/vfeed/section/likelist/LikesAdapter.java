/*
 * RecyclerView adapter that renders users as rows with a photo, name, online indicators and an
 * optional sort label. In request mode, each row also shows description and city lines plus accept
 * and cancel buttons. Each button sends a VK friends.add request and removes its row from the
 * shared list when the request completes, through removeAt. The list is the caller's own
 * ArrayList, so additions and removals here change it too. A row tap is forwarded to the listener
 * installed with setClickListener, which must be set before any row is clicked.
 */
package com.application.vfeed.section.likelist;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder>  {
    private ArrayList<User> users;
    /**
     * isSearch hides the sort label, and isRequest turns on the request buttons and the
     * description/city lines.
     */
    private boolean isSearch, isRequest;
    private ItemClickListener mClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout mainLayout;
        private ImageView imageView;
        private TextView name;
        private RelativeLayout onlineLayout;
        private RelativeLayout onlineMobileLayout;
        private TextView sortTV;
        private TextView messageUp;
        private TextView messageDown;
        private Button acceptReq;
        private Button cancelReq;


        public ViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.main_layout);
            imageView = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name_center);
            onlineLayout = v.findViewById(R.id.online_layout);
            onlineMobileLayout = v.findViewById(R.id.online_mobile_layout);
            sortTV = v.findViewById(R.id.sort_tv);
            messageUp = v.findViewById(R.id.message_up);
            messageDown = v.findViewById(R.id.message_down);
            acceptReq = v.findViewById(R.id.accept_button);
            cancelReq = v.findViewById(R.id.cancel_button);
        }
    }

    /**
     * The list is stored by reference, not copied, so addData and removeAt modify the caller's
     * list.
     */
    public LikesAdapter(ArrayList<User> users, boolean search, boolean request) {
        this.users = users;
        this.isSearch = search;
        this.isRequest = request;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * No notify method is called here, so the appended rows appear only once the adapter is
     * refreshed by other means.
     */
    public void addData(ArrayList<User> users) {
        this.users.addAll(users);
    }

    @Override
    public void onBindViewHolder(final LikesAdapter.ViewHolder holder, final int position) {
        // The context is taken from the row's view and used for image loading, colours and toasts.
        Context context = holder.imageView.getContext();
        Picasso.with(context).load(users.get(position).getPhoto100()).into(holder.imageView);
        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(users.get(position).getFirstName() +" "+ users.get(position).getLastName());
        // Holders are recycled, so every indicator is first reset to hidden and then shown only
        // for the current user. Otherwise a recycled row would keep the previous user's state.
        holder.onlineLayout.setVisibility(View.GONE);
        if (users.get(position).getOnline() != null && users.get(position).getOnline().equals("1")) {
            holder.onlineLayout.setVisibility(View.VISIBLE);
        }
        holder.onlineMobileLayout.setVisibility(View.GONE);
        // Mobile status takes priority over plain online. If both are "1", only the mobile
        // indicator stays visible.
        if (users.get(position).getOnlineMobile() != null && users.get(position).getOnlineMobile().equals("1")) {
            holder.onlineLayout.setVisibility(View.GONE);
            holder.onlineMobileLayout.setVisibility(View.VISIBLE);
        }
        holder.sortTV.setVisibility(View.GONE);
        // The sort label is shown only outside search mode, and only when the user has one.
        if (users.get(position).getSort() != null && !isSearch) {
            holder.sortTV.setVisibility(View.VISIBLE);
            holder.sortTV.setText(users.get(position).getSort());
        }
        holder.mainLayout.setOnClickListener(view -> {
                    // The position captured when the row was bound is used when the click happens.
                    mClickListener.onItemClick(users.get(position));
                }
        );
        // Rows outside request mode leave the buttons and message lines at their layout defaults.
        if (isRequest) {
            holder.acceptReq.setVisibility(View.VISIBLE);
            holder.cancelReq.setVisibility(View.VISIBLE);
            holder.messageUp.setVisibility(View.VISIBLE);
            holder.messageDown.setVisibility(View.GONE);
            // The colour is reset on each bind because the city-only case below switches it to a
            // lighter gray.
            holder.messageUp.setTextColor(ContextCompat.getColor(context, R.color.gray));
            // There are four cases. With both description and city, the description goes on top
            // and the city below. With description only, it goes on top. With city only, the city
            // goes on top in light gray. With neither, the top line is hidden.
            if (users.get(position).getDescription() != null) {
                // A city title equal to the empty string counts as no city. A null title is not
                // checked for here.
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
            // The row is removed only in onComplete, so it stays in the list while the request is
            // running; it is found again by its user, since other rows may have gone meanwhile.
            holder.acceptReq.setOnClickListener(v -> {
                final User user = users.get(position);
                // Accepting sends friends.add for this user. The row leaves the list only when the
                // request completes.
                final VKRequest request = new VKRequest("friends.add",
                        VKParameters.from("user_id", user.getId()));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        Toast.makeText(context, "Добавлен", Toast.LENGTH_SHORT).show();
                        removeAt(users.indexOf(user));
                    }
                });
            });
            holder.cancelReq.setOnClickListener(v -> {
                final User user = users.get(position);
                // The cancel button sends the same friends.add call with follow set to 1. On
                // completion it shows a different toast and removes the row in the same way.
                final VKRequest request = new VKRequest("friends.add",
                        VKParameters.from("user_id", user.getId(), "follow", 1));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        Toast.makeText(context, "Скрыт", Toast.LENGTH_SHORT).show();
                        removeAt(users.indexOf(user));
                    }
                });
            });
        }
    }

    /**
     * notifyItemRangeChanged rebinds the rows after the removed one so their click handlers pick
     * up the shifted positions. For example, with 5 rows, removing position 2 leaves 4 rows and
     * marks everything from position 2 onward as changed. -1, a user already removed, is ignored.
     */
    public void removeAt(int position) {
        if (position < 0) return;
        users.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, users.size());
    }

    @Override
    public int getItemCount() {
        // The count is always the live size of the shared list, so removeAt and addData change it
        // directly.
        return users.size();
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on a list item
    public interface ItemClickListener {
        void onItemClick(User user);
    }

}
