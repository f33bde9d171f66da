package com.brilarix;

/**
 * One undoable edit of the text lane: the item at an index before the edit and the item at an
 * index after it; -1 marks the side that has no item (no before for an added item, no after for
 * a deleted one).
 */
public class EditAction {
	private final int beforeIndex;
	private final TextItem beforeItem;
	private final int afterIndex;
	private final TextItem afterItem;

	public EditAction(int beforeIndex, TextItem beforeItem, int afterIndex, TextItem afterItem) {
		this.beforeIndex = beforeIndex;
		this.beforeItem = beforeItem;
		this.afterIndex = afterIndex;
		this.afterItem = afterItem;
	}

	public int getBeforeIndex() {
		return beforeIndex;
	}

	public TextItem getBeforeItem() {
		return beforeItem;
	}

	public int getAfterIndex() {
		return afterIndex;
	}

	public TextItem getAfterItem() {
		return afterItem;
	}
}
