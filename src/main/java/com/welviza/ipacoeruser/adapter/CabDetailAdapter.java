/*
 * Binds the caller's CabDetails list by reference, so changes the caller makes to it appear after
 * updateItems. Each bind picks the card's style from isSelected alone, so exactly the cards whose
 * flag is set look highlighted.
 */
package com.welviza.ipacoeruser.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welviza.ipacoeruser.R;
import com.welviza.ipacoeruser.utils.CabDetails;

import java.util.ArrayList;

/**
 * The horizontal row of cab types on the home screen: each card shows the layout's one placeholder
 * icon and the type's name, the selected one (CabDetails.getIsSelected) highlighted. A tap reports
 * the position to the listener; the caller moves the selection and notifies.
 */
public class CabDetailAdapter extends RecyclerView.Adapter<CabDetailAdapter.CabViewHolder> {

    public interface OnCabDetailClickListener {
        void CarDetailTab(int position);
    }

    private final Context context;
    private final ArrayList<CabDetails> cabDetailArray;
    private OnCabDetailClickListener listener;
    /**
     * Created once per adapter, so binding does not reload the font asset for every card.
     */
    private final Typeface face;

    public CabDetailAdapter(Context context, ArrayList<CabDetails> cabDetailArray) {
        this.context = context;
        this.cabDetailArray = cabDetailArray;
        face = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile.ttf");
    }

    public void setOnCabDetailItemClickListener(OnCabDetailClickListener listener) {
        this.listener = listener;
    }

    /** Redraws every card, e.g. after the list or the selection changed. */
    public void updateItems() {
        // A full refresh rather than per-item notifications, so any number of selection flags can
        // change between calls.
        notifyDataSetChanged();
    }

    static class CabViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout_cab_item;
        TextView txt_cab_name;

        CabViewHolder(View itemView) {
            super(itemView);
            layout_cab_item = itemView.findViewById(R.id.layout_cab_item);
            txt_cab_name = itemView.findViewById(R.id.txt_cab_name);
        }
    }

    @NonNull
    @Override
    public CabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cab_detail_item, parent, false);
        return new CabViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final CabViewHolder holder, int position) {
        CabDetails cab = cabDetailArray.get(position);
        // Resets the name to the regular style on every bind; without this, a recycled holder that
        // once showed a bold selected card would stay bold in the plain branch, which sets no
        // style.
        holder.txt_cab_name.setTypeface(face);
        holder.txt_cab_name.setText(cab.getCartype());

        if (cab.getIsSelected()) {
            // The background takes a colour resource directly; selected cards also get dark bold
            // text, the others grey text.
            holder.layout_cab_item.setBackgroundResource(R.color.colorAccent);
            holder.txt_cab_name.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            holder.txt_cab_name.setTypeface(face, Typeface.BOLD);
        } else {
            holder.layout_cab_item.setBackgroundResource(R.color.white);
            holder.txt_cab_name.setTextColor(ContextCompat.getColor(context, R.color.text_grey));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time rather than the bound one, which can be stale
                // after items move; NO_POSITION means the holder is being removed, so the tap is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.CarDetailTab(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the caller has data.
        return cabDetailArray == null ? 0 : cabDetailArray.size();
    }
}
