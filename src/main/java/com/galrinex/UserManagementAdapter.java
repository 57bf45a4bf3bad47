package com.galrinex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class UserManagementAdapter extends RecyclerView.Adapter<UserManagementAdapter.ViewHolder>
{
    /**
     * The list is held by reference, not copied, so the owner must call the notify methods after
     * changing it.
     */
    private List<User> mData;
    private Context context;
    
    /**
     * This may stay null; clicks are then ignored.
     */
    public ItemClickListener mClickListener;

    // data is passed into the constructor
    UserManagementAdapter(Context context, List<User> data) {
      this.context=context;
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public UserManagementAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.user_management_row, parent, false);
        return new UserManagementAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(UserManagementAdapter.ViewHolder holder, int position) {
        // Only the first and last names are shown, even though the holder also declares tvPhone.
        holder.tvFirstName.setText(mData.get(position).firstname);
        holder.tvLastName.setText(mData.get(position).lastname);


    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * tvPhone is never looked up here, so it stays null.
         */
        TextView tvFirstName, tvLastName,tvPhone;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFirstName = itemView.findViewById(R.id.tv_management_first_name);
            tvLastName = itemView.findViewById(R.id.tv_management_last_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return NO_POSITION (-1) while a row is being removed or
            // rebound, so listeners should check for it.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
