/*
 * Groups the two callback interfaces a list screen implements to hear row taps and long-presses,
 * each naming the row by its position.
 */
package com.belbedex.ghassanalshorbaji;

import android.view.ContextMenu;

/**
 * What a list screen hears from its rows.
 */
public final class ListCallbacks {

	private ListCallbacks() {
	}

	public interface ItemClickListener {
		/** A row was tapped. */
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		/** A row was long-pressed: fills the row's context menu. */
		void onContextMenu(ContextMenu menu, int position);
	}
}
