/*
 * Shows the caller's list of address maps, one row each with the value under the key "location
 * name". It passes the tapped row's position back so the caller can look up the entry in its own
 * list. The adapter keeps the list by reference, so updateItems shows changes made to it in place,
 * while updateBlankItems switches to another list.
 */
package com.welviza.ipacoeruser.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welviza.ipacoeruser.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Address rows (search results or saved addresses): each row shows its "location name"; a tap
 * reports the row's position to the listener.
 */
public class PickupDropLocationAdapter extends RecyclerView.Adapter<PickupDropLocationAdapter.LocationViewHolder> {

    public interface OnDraoppickupClickListener {
        void PickupDropClick(int position);
    }

    /**
     * Not final because updateBlankItems swaps it; after a swap, changes to the old list no longer
     * show.
     */
    private ArrayList<HashMap<String, String>> locationArray;
    private OnDraoppickupClickListener listener;
    private final Typeface face;

    public PickupDropLocationAdapter(Context context, ArrayList<HashMap<String, String>> locationArray) {
        this.locationArray = locationArray;
        face = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile.ttf");
    }

    public void setOnDropPickupClickListener(OnDraoppickupClickListener listener) {
        this.listener = listener;
    }

    /** Redraws the rows of the current list. */
    public void updateItems() {
        // Use after the caller has changed the list it passed in, since the adapter reads that
        // same list.
        notifyDataSetChanged();
    }

    /** Replaces the rows with the given list (usually an empty one) and redraws. */
    public void updateBlankItems(ArrayList<HashMap<String, String>> list) {
        this.locationArray = list;
        notifyDataSetChanged();
    }

    static class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView txt_location_name;

        LocationViewHolder(View itemView) {
            super(itemView);
            txt_location_name = itemView.findViewById(R.id.txt_location_name);
        }
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pickup_drop_location_item, parent, false);
        return new LocationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final LocationViewHolder holder, int position) {
        holder.txt_location_name.setTypeface(face);
        // A map without the "location name" key gives null, which the TextView shows as empty
        // text.
        holder.txt_location_name.setText(locationArray.get(position).get("location name"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time; a row being removed reports NO_POSITION and
                // the tap is ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.PickupDropClick(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return locationArray == null ? 0 : locationArray.size();
    }
}
