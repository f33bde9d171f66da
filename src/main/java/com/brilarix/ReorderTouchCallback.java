/*
 * Connects RecyclerView gestures to the playlist adapter. A long press starts a vertical drag, and
 * each step of the drag becomes an adapter move. A swipe toward either side dismisses the item at
 * its position.
 */
package com.brilarix;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {
	
	private final PlaylistAdapter adapter;
	
	public ReorderTouchCallback(PlaylistAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
	{
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView,
			RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
	{
		adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
		// Returning true tells ItemTouchHelper the move was applied, so the dragged view keeps its
		// new place.
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder,
			int direction)
	{
		adapter.dismissItem(viewHolder.getAdapterPosition());
	}

	@Override
	public boolean isLongPressDragEnabled()
	{
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled()
	{
		return true;
	}
}
