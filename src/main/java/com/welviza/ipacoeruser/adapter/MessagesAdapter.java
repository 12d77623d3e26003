/*
 * Shows a list of MessageObject entries in a RecyclerView, one row per entry, putting each entry's
 * content into its row's message_content text view. The adapter keeps the caller's list itself, so
 * getItemCount and onBindViewHolder read whatever that list holds when they run.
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
import com.welviza.ipacoeruser.utils.MessageObject;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder>{
    List<MessageObject> messages;

    private Context context;

    Typeface OpenSans_Regular;
    Typeface OpenSans_Bold;
    Typeface Roboto_Regular;
    Typeface Roboto_Medium;
    Typeface Roboto_Bold;


    public static class MessagesViewHolder extends RecyclerView.ViewHolder {
        TextView messageContent;

        MessagesViewHolder(View itemView) {
            super(itemView);
            // Finds the text view once per row view, so each later bind can reuse it without
            // searching again.
            messageContent = itemView.findViewById(R.id.message_content);
        }
    }


    public MessagesAdapter(List<MessageObject> messages, Context context) {
        this.context = context;

        OpenSans_Bold = Typeface.createFromAsset(context.getAssets(),"fonts/IRANSansMobile.ttf");
        Roboto_Regular = Typeface.createFromAsset(context.getAssets(),"fonts/IRANSansMobile.ttf");
        Roboto_Medium = Typeface.createFromAsset(context.getAssets(),"fonts/IRANSansMobile.ttf");
        Roboto_Bold = Typeface.createFromAsset(context.getAssets(),"fonts/IRANSansMobile.ttf");

        this.messages = messages;
    }



    @NonNull
    @Override
    public MessagesViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false keeps the item layout's params while leaving
        // the attaching to RecyclerView.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_item_layout, viewGroup, false);
        return new MessagesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MessagesViewHolder messagesViewHolder, int i) {
        // Position i indexes the list directly, so it stays valid only while the list's size
        // matches what getItemCount last reported.
        messagesViewHolder.messageContent.setText(messages.get(i).content);

    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return messages.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
