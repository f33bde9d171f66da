/*
 * Adapts two parallel string lists, titles and subtitles, to RecyclerView rows with a card title
 * and subtitle. The lists are held by reference, so their owner changes them and the adapter only
 * reflects the changes. Row clicks, moves and removals are forwarded to a PlaylistItemListener,
 * which updates the data; the adapter then sends the matching notify call.
 */
package com.brilarix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilarix.full.R;

import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter {
        /**
         * Both lists belong to the caller and must have equal length, since a row reads the same
         * position from each.
         */
        private List<String> items = Collections.emptyList();
        private List<String> subtitles = Collections.emptyList();
        private PlaylistItemListener listener;
        private LayoutInflater inflater;
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PlaylistRowHolder holder = (PlaylistRowHolder)viewHolder;
            bindRow(holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateRow(viewGroup, viewType);
        }

        public interface PlaylistItemListener {
            void onItemClicked(View view, int position);
            void onItemMoved(int fromPosition, int toPosition);
            void onItemRemoved(int layoutPosition);
        }

        public PlaylistAdapter(Context context, List<String> items, List<String> subtitles) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            this.subtitles = subtitles;
            this.context = context;
        }

        public PlaylistRowHolder inflateRow(ViewGroup parent, int viewType) {
            View row = inflater.inflate(R.layout.recyclerview_row, parent, false);
            return new PlaylistRowHolder(row);
        }

        /**
         * Position indexes both lists, so a subtitles list shorter than items throws here.
         */
        public void bindRow(PlaylistRowHolder holder, int position) {
            String title = items.get(position);
            holder.titleView.setText(title);
            String subtitle = subtitles.get(position);
            holder.subtitleView.setText(subtitle);
        }

        public class PlaylistRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleView;
            public TextView subtitleView;

            public PlaylistRowHolder(View view) {
                super(view);
                this.titleView = view.findViewById(R.id.cardTitle);
                this.subtitleView = view.findViewById(R.id.cardSubtitle);
                // The whole row is clickable, not just its text.
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The holder's current position keeps the index right after moves.
                    listener.onItemClicked(v, getAdapterPosition());
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The listener removes the backing data first, so the RecyclerView is told of a removal
         * already reflected in the lists.
         */
        public void dismissItem(int position) {
            listener.onItemRemoved(position);
            notifyItemRemoved(position);
        }

        /**
         * Moves are done as adjacent swaps so the data ends in the order notifyItemMoved shows.
         * Moving 1 to 4 swaps (1,2), (2,3), (3,4): the item lands at 4 and items 2 to 4 each shift
         * up one. It always returns true.
         */
        public boolean moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    listener.onItemMoved(i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    listener.onItemMoved(i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Must be set before dismissItem or moveItem is called, as they use the listener without a
         * null check.
         */
        public void setListener(PlaylistItemListener listener) {
            this.listener = listener;
        }
    }
