/*
 * Shows each Action of the given list as one RecyclerView row with its type and date, and passes
 * each row's edit and delete taps, with the row's position, to the listener supplied by the owner.
 */
package com.galrinex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The session's extra actions in PrepareSession: one row each with its type and date, an edit
 * button and a delete button, whose taps go to the listener.
 */
public class ActionRecyclerAdapter extends RecyclerView.Adapter<ActionRecyclerAdapter.ViewHolder> {

    /**
     * Callbacks for a row's two buttons; addButtonViewClick receives the edit button's taps.
     */
    public interface FollowersDetailsAdapterListener {
        void addButtonViewClick(View v, int position);

        void deleteButtonViewClick(View v, int position);
    }

    /**
     * This is the caller's own list, held by reference, so the caller changes it and then notifies
     * this adapter.
     */
    private final ArrayList<Action> actions;
    private final Context context;
    private final FollowersDetailsAdapterListener listener;

    public ActionRecyclerAdapter(ArrayList<Action> actions, Context context, FollowersDetailsAdapterListener listener) {
        this.actions = actions;
        this.context = context;
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView actionName;
        Button editButton;
        Button deleteButton;

        ViewHolder(View view) {
            super(view);
            actionName = view.findViewById(R.id.action_recycler_name);
            editButton = view.findViewById(R.id.action_recycler_edit);
            deleteButton = view.findViewById(R.id.action_recycler_delete);
            // The position is read when the button is tapped, not when the row is bound, so a row
            // shifted by inserts or deletes still reports its current index.
            editButton.setOnClickListener(v -> listener.addButtonViewClick(v, getAdapterPosition()));
            deleteButton.setOnClickListener(v -> listener.deleteButtonViewClick(v, getAdapterPosition()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.action_recycler_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Action action = actions.get(position);
        // The row text is the type looked up as a string resource name, then " - " and the
        // action's formatted date.
        holder.actionName.setText(GalriNexApp.getStringResourceByName(context, action.type) + " - " + action.getFormattedDate());
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }
}
