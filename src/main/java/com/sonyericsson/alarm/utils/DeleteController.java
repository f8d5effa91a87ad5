package com.sonyericsson.alarm.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;

/**
 * This class provides all necessary functionality in order to implement multiple deletion in
 * Xperia Alarm. The main idea behind using this class is to simplify the work and the boiler-plate
 * code that needs to be written for implementing such a feature. It handles all entities that are
 * part of the Xperia Alarm Multiple Deletion User Experience.
 *
 * Instructions:
 * 1) Create an instance of this class inside the class that will use this functionality
 * 2) Initialize it with all handles that are required by using {@link #initHandles(LinearLayoutManager, Fragment,
 * ItemAdapter, android.view.ActionMode.Callback)}
 * 3) Call {@link #createPopUpMenu(Context, View)}. This will create the {@link android.widget.PopupMenu}
 * functionality that is available in Xperia Alarm.
 * 4) Call {@link #setDeletionCounterReference(TextView)} for providing this class with a reference of
 * a {@link TextView} which will be basically the item counter that is shown when the
 * multiple deletion feature is used
 * 5) Use {@link #updateDeletionSelection(boolean, int, Parcelable)} and
 * {@link #setDeleteSelection(CheckBox, Parcelable, int)} for each {@link View} which represents
 * an item in the list.
 * 5.1) Call {@link #initActionMode(View, Parcelable)} with the {@link View} that started the
 * {@link android.view.ActionMode}, or {@link #initActionMode()} to start with no selection
 * 6) Call retrieveItemsInstanceState(Bundle) inside your onCreate() method to take advantage of its
 * instance state retrieval capabilities
 * 7) Call saveItemsInstanceState(Bundle) inside your onSaveInstanceState() method to take advantage
 * of its state saving capabilities
 * 8) Call restartActionMode() in order to restart the multiple deletion if you left it when the
 * Activity is resumed (if necessary). This method takes into consideration the current state of this
 * class and initializes the ActionBar depending on that (1 or more items selected, all items selected)
 * 9) Instantiate an instance of {@link DeleteDelegate} and override the methods {@link DeleteDelegate#deleteItemsBatch(int, SparseArray)}
 * and {@link DeleteDelegate#addItemsBatch(int, SparseArray, int)} depending on the needed work that
 * these methods need to do
 * 10) Call the method {@link #deleteItems(DeleteDelegate)} and pass the {@link DeleteDelegate} instance
 * from the above step.
 * 11) You can safely call {@link #finishActionMode()} if it's needed to destroy the ContextActionBar
 * @param <Frag> The fragment class that holds the ContextActionBar functionality implementation. This
 *              class can be passed as a generic type.
 * @param <ItemHold> The item holder which will store an item. Must extend {@link ItemAdapter.ItemHolder}
 * @param <Item> The item type that is going to use this functionality
 */
public class DeleteController<Frag extends Fragment, ItemHold extends ItemAdapter.ItemHolder<Item>, Item extends Parcelable> {

	/**
	 * Class name used in error messages
	 */
	public static final String TAG = DeleteController.class.getSimpleName();

	/**
	 * Key of instance state of the members that are regarding the multiple deletion
	 */
	private static final String KEY_HAS_DELETE_SELECTION = "hasItemsSelectedForDeletion";

	/**
	 * Key to obtain stored selection of items in instance state
	 */
	private static final String KEY_ITEMS_CHECKED_FOR_DELETION = "itemsCheckedForDeletion";

	/**
	 * Key to restore previously obtained selected items during lifecycle
	 */
	private static final String KEY_ITEMS_FOR_DELETION = "itemsForDeletion";

	/**
	 * Key to obtain previous multiple deletion mode state
	 */
	private static final String KEY_ACTION_MODE_DELETE = "actionModeDeleteItems";

	/**
	 * The callback of the ActionMode used to provide the contextual action bar in multiple deletion mode.
	 */
	private ActionMode.Callback mActionModeCallback;

	/**
	 * A reference to the {@link ActionMode} that provides the CAB used for deletion
	 */
	private ActionMode mActionMode;

	/**
	 * A reference to the {@link android.widget.TextView} that provides the item counter
	 */
	private TextView mDeleteCounterText;

	/**
	 * A {@link SparseBooleanArray} that is responsible for keeping track of the selected or
	 * deselected items. The position of each {@link Boolean} inside this {@link SparseBooleanArray}
	 * corresponding to the position of an item in the adapter dataset. Those are correlated, meaning
	 * that this array's position #5 has the checked state of the item in the position #5 in {@link #mItemAdapter}.
	 */
	private SparseBooleanArray mDeletionSelectionIndices = new SparseBooleanArray();

	/**
	 * Data structure which will keep the items that have been selected by the user to be deleted.
	 * This is the same with {@link DeleteController#mDeletionSelectionIndices} in the sense that
	 * when a {@link android.widget.CheckBox} is ticked, then the item on the same position will
	 * be added to this object.
	 */
	private SparseArray<Item> mDeletionSelectionItems = new SparseArray<>();

	/**
	 * Current delete mode
	 */
	private DeleteMode mDeleteMode = DeleteMode.OUT;

	/**
	 * A handle to the {@link LinearLayoutManager} which is responsible for the presentation of the list
	 */
	private LinearLayoutManager mLinearLayoutManager;

	/**
	 * The position of the first selected (ticked) checkbox
	 */
	private int mFirstPositionSelected = -1;

	protected Frag mFragment;

	private ItemAdapter<ItemHold> mItemAdapter;

	private boolean mInitialized = false;

	/**
	 * This is the correction count used to calculate the correct size of
	 * {@link DeleteController#mDeletionSelectionItems} in case the {@link ItemAdapter} has additional
	 * objects that do not contain {@link Item}.
	 */
	private int mCorrectionCount = 0;

	private int mItemCount;

	/**
	 * Available modes that the deletion controller has
	 */
	public enum DeleteMode {

		/**
		 * When no checkbox is checked
		 */
		DELETE_MODE_ZERO,

		/**
		 * When at least one of the checkboxes is checked
		 */
		DELETE_MODE_PLURAL,

		/**
		 * When delete mode is out
		 */
		OUT
	}

	/**
	 * This returns the cached count. Only updateItemCount refreshes it, and it is 0 until the
	 * first refresh. Loops and saved arrays bounded by it ignore positions at or beyond it.
	 */
	private int getItemCount() {
		return mItemCount;
	}

	private int getItemSelectionCount() {
		// An empty adapter gives 0 rather than -mCorrectionCount. Otherwise the entries that hold
		// no item are subtracted, so 10 entries with a correction of 2 give 8 selectable items.
		return mItemCount > 0 ? mItemCount - mCorrectionCount : mItemCount;
	}

	private boolean getSelectionIndexState(int position) {
		// Positions never put, or stored as false, both read as unchecked.
		return mDeletionSelectionIndices.get(position, false);
	}

	private void putSelectionPosition(int position, boolean checked) {
		mDeletionSelectionIndices.put(position, checked);
	}

	/**
	 * The counter shows how many items are held, not how many indices are checked. It requires
	 * mDeleteCounterText to be set. It also refreshes the cached item count.
	 */
	private void setDeleteCounterText() {
		int deleteCount = getSelectionCount();
		String selectedString = mFragment.getResources().getQuantityString(R.plurals.selected,
				deleteCount, deleteCount);
		mDeleteCounterText.setText(selectedString);
		updateItemCount();
	}

	private void setPopUpMarkTitle(PopupMenu popupMenu) {
		updateItemCount();
		int text;
		// "Mark all" is offered while fewer items are held than are selectable, e.g. 3 of 8.
		// "Unmark all" is offered once every selectable item is held.
		if (mDeletionSelectionItems.size() < getItemSelectionCount()) {
			text = R.string.markAll;
		} else {
			text = R.string.unMarkAll;
		}
		MenuItem item = popupMenu.getMenu().findItem(R.id.menuMarkUnMarkAll);
		item.setTitle(text);
	}

	private void startActionMode() {
		// The toolbar is looked up in the hosting activity. The returned ActionMode is stored so
		// that finishActionMode can end it later.
		Toolbar toolbar = (Toolbar) mFragment
			.getActivity()
			.findViewById(R.id.toolbar);
		setActionMode(toolbar.startActionMode(mActionModeCallback));
	}

	private void updateItemCount() {
		mItemCount = mItemAdapter.getItemCount();
	}

	/**
	 * Create the pop up menu controller. This will set up the pop up menu and the
	 * behaviour when the fake ActionMode counter is tapped
	 * @param context the context in which the Pop up menu can be shown
	 * @param actionBar the {@link Toolbar} in which the inflated menu will appear on top of it
	 * @return a {@link PopupMenu} object which will contain all logic and inflated data about the
	 * specific pop up menu implementation
	 */
	public PopupMenu createPopUpMenu(Context context, View actionBar) {

		final String markAll;
		final String unMarkAll;
		Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.SimplePopUpTheme);

		final PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, actionBar);
		popupMenu.inflate(R.menu.alarm_delete_menu);
		// The clicked item is matched by its title text, so these strings must be the same
		// resources that setPopUpMarkTitle assigns.
		markAll = context.getResources().getString(R.string.markAll);
		unMarkAll = context.getResources().getString(R.string.unMarkAll);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String itemTitle = item.getTitle().toString();
				boolean more = false;
				if (markAll.equals(itemTitle)) {
					// The old selection is cleared first so no stale entries remain. The loop
					// starts at mCorrectionCount, which assumes the entries without an item come
					// first in the adapter.
					resetItemSelectionCount();
					for (int i = mCorrectionCount; i < getItemCount(); i++) {
						putSelectionPosition(i, true);
						mDeletionSelectionItems.put(i, mItemAdapter.getItems().get(i).item);
					}
					// Rebinding lets every visible checkbox re-read its state through
					// setDeleteSelection.
					mItemAdapter.notifyDataSetChanged();
					more = true;
				} else if (unMarkAll.equals(itemTitle)) {
					resetItemSelectionCount();
					// Unmarking everything also ends the action mode. Any other menu item returns
					// false, meaning unhandled.
					finishActionMode();
					more = true;
				}
				return more;
			}
		});

		return popupMenu;
	}

	/**
	 * Deletes the items selected by the user.
	 * @param deleteDelegate An object which implements the {@link DeleteDelegate} interface
	 * @return the number of items that were selected for deletion
	 */
	public int deleteItems(DeleteDelegate<Item> deleteDelegate) {
		// The size is read before the delegate and finishActionMode run. The delegate receives the
		// controller's own array, not a copy. This method does not clear the selection, and
		// restoreDeletedItems reads it later through getDeletedItems for undo.
		int itemCount = mDeletionSelectionItems.size();
		deleteDelegate.deleteItemsBatch(getItemCount(), mDeletionSelectionItems);
		finishActionMode();
		return itemCount;
	}

	/**
	 * Call this in order to finish the ActionMode from the outside
	 */
	public void finishActionMode() {
		// This is a no-op before any action mode has been started.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Retrieve the deleted items. This is useful when the user is trying to undo the deletion.
	 * During the call of this method all references inside {@link DeleteController} regarding
	 * the selected items will be erased
	 * @return A {@link SparseArray} which contains all the selected items from the whole
	 * collection
	 */
	public SparseArray<Item> getDeletedItems() {
		SparseArray<Item> deletedItems = new SparseArray<>();
		// Only positions below the cached item count are copied. With a count of 5 and {1, 3}
		// selected, the result is {1, 3}. Because the selection is cleared afterwards, a second
		// call returns an empty array.
		for (int i = 0; i < getItemCount(); i++) {
			Item deleteItem = mDeletionSelectionItems.get(i, null);
			if (deleteItem != null) {
				deletedItems.put(i, deleteItem);
			}
		}
		// Clean up references after having saved the selected items.
		resetItemSelectionCount();
		return deletedItems;
	}

	public int getSelectionCount() {
		return mDeletionSelectionItems.size();
	}

	/**
	 * Initialize the actionbar with no item selected
	 */
	public void initActionMode() {
		// The selection is cleared and the mode set even when there is no support action bar. This
		// lets restartActionMode retry later.
		resetItemSelectionCount();
		mDeleteMode = DeleteMode.DELETE_MODE_ZERO;
		if (Utils.getSupportActionBar(mFragment.getActivity()) != null) {
			startActionMode();
			setDeleteCounterText();
			mItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Initialize the actionbar in delete one selection
	 * @param view The view representing the item that triggered the actionbar
	 * @param item The item represented by the view
	 */
	@SuppressWarnings("unchecked")
	public void initActionMode(View view, Item item) {

		// initHandles must have run first. The no-argument initActionMode does not check this.
		if (!isInitialized()) {
			throw new RuntimeException(TAG + " instance not initialized");
		}

		// A null view resumes an existing plural selection, which restartActionMode relies on. If
		// no plural selection exists, the action mode is finished instead.
		if (view == null && !isInDeleteOneSelection()) {
			finishActionMode();
			return;
		} else {
			mDeleteMode = DeleteMode.DELETE_MODE_PLURAL;
			if (Utils.getSupportActionBar(mFragment.getActivity()) != null) {
				startActionMode();
				if (view != null) {
					// The view must be an attached child of the layout manager to have a position.
					mFirstPositionSelected = mLinearLayoutManager.getPosition(view);
					updateDeletionSelection(true, mFirstPositionSelected, item);
					mLinearLayoutManager.scrollToPosition(mLinearLayoutManager.getPosition(view));
				}
				setDeleteCounterText();
				mItemAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Call this method in order to start the Controller. It will set the basic handles
	 * needed for doing the work. Especially the callback handle is the one which makes a
	 * huge difference, as it will be passed to {@link View#startActionMode(ActionMode.Callback)}
	 * and will alter the behavior of the CAB.
	 * @param linearLayoutManager {@link android.support.v7.widget.RecyclerView.LayoutManager} to be used for making scroll actions on its own
	 * @param fragment {@link Fragment} so the library code can use basic controllers and actions
	 * that make sense for framework systems
	 * @param itemAdapter the {@link ItemAdapter} holding the items of the list
	 * @param actionModeCallback {@link android.view.ActionMode.Callback} that is
	 * used when the ActionBar item is selected and the ActionBar starts
	 */
	public void initHandles(LinearLayoutManager linearLayoutManager, Frag fragment,
			ItemAdapter<ItemHold> itemAdapter, ActionMode.Callback actionModeCallback) {

		// The callback is not checked, so a null callback passes this validation.
		if (linearLayoutManager == null || fragment == null || itemAdapter == null) {
			throw new RuntimeException(String.format("Handles cannot be null! %s, %s, %s",
					linearLayoutManager, fragment, itemAdapter));
		}
		mLinearLayoutManager = linearLayoutManager;
		mFragment = fragment;
		mItemAdapter = itemAdapter;
		mActionModeCallback = actionModeCallback;
		mInitialized = true;
	}

	/**
	 * Get current mode
	 * @return true when in either delete mode, false otherwise
	 */
	public boolean isInDeleteMode() {
		return isInDeleteOneSelection() || isInDeleteZeroSelection();
	}

	/**
	 * Get current mode
	 * @return true when one or more checkboxes are checked, false otherwise
	 */
	public boolean isInDeleteOneSelection() {

		return mDeleteMode == DeleteMode.DELETE_MODE_PLURAL;
	}

	/**
	 * Get current mode
	 * @return true when no checkboxes are checked, false otherwise
	 */
	public boolean isInDeleteZeroSelection() {
		return mDeleteMode == DeleteMode.DELETE_MODE_ZERO;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Steps out of the deleteMuliple mode
	 */
	public void leaveDeleteMode() {
		// Only the mode changes here; the selection and the action mode are left as they are.
		mDeleteMode = DeleteMode.OUT;
	}

	/**
	 * This will set up the {@link PopupMenu} controller and the correct behaviour of the
	 * {@link android.view.Menu}. Usually there are a number of steps that are necessary,
	 * which are taken care of here. Two part of this method are:
	 * 1) {@link #createPopUpMenu(Context, View)} and
	 * 2) {@link #setPopUpMarkTitle(PopupMenu)}
	 * @param context The context of the {@link Fragment} that holds this UI element
	 * @param actionBar The view the pop up menu is anchored to
	 */
	public void preparePopUpMenu(Context context, View actionBar){
		final PopupMenu popupMenu = createPopUpMenu(context, actionBar);
		// setDeletionCounterReference must be called before this. The title is recomputed on every
		// tap because the selection changes between shows.
		mDeleteCounterText
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setPopUpMarkTitle(popupMenu);
					popupMenu.show();
				}
			});
	}

	/**
	 * Reset the item selection count {@link SparseArray} and {@link SparseBooleanArray} contents.
	 * This method is helpful when the user leaves the ActionBar and goes back without having
	 * previous CheckBox state stored
	 */
	public void resetItemSelectionCount() {
		if (mDeletionSelectionIndices != null) {
			mDeletionSelectionIndices.clear();
		}
		if (mDeletionSelectionItems != null) {
			mDeletionSelectionItems.clear();
		}
	}

	/**
	 * Restart the ActionBar in case it was left when the Activity hosting it was destroyed.
	 * @see #isInDeleteMode()
	 */
	public void restartActionMode() {
		// Plural mode resumes with the restored selection. Zero mode starts over with an empty
		// selection. OUT does nothing.
		if (isInDeleteOneSelection()) {
			initActionMode(null, null);
		} else if (isInDeleteZeroSelection()) {
			initActionMode();
		}
	}

	/**
	 * Restore the already deleted items
	 * @param deleteDelegate A object that implements the interface {@link DeleteDelegate}
	 * @param position The position passed on to the delegate when restoring the items
	 */
	public void restoreDeletedItems(DeleteDelegate<Item> deleteDelegate, int position) {
		// Java evaluates arguments left to right, so the cached count is read before
		// getDeletedItems clears the selection.
		deleteDelegate.addItemsBatch(getItemCount(), getDeletedItems(), position);
	}

	/**
	 * This will restore some indices and initialize the values that are used for the
	 * retention of the state of the delete functionality:
	 * {@link #mDeleteMode} and {@link #mDeletionSelectionItems}
	 * @param outState the state to transfer into the restoration
	 */
	@SuppressWarnings("unchecked")
	public void retrieveItemsInstanceState(Bundle outState) {
		if (outState != null) {
			final boolean hasItemsSelectedForDeletion = outState.getBoolean(
					KEY_HAS_DELETE_SELECTION, false);

			// Restore the ActionBar Editing Mode
			final int deletionPosition = outState.getInt(KEY_ACTION_MODE_DELETE, mDeleteMode
					.ordinal());
			// The mode is stored as its ordinal, so reordering DeleteMode breaks previously saved
			// states. A missing key keeps the current mode, and an out-of-range value throws.
			mDeleteMode = DeleteMode.values()[deletionPosition];

			// Restore the items that have been marked to be deleted
			if (hasItemsSelectedForDeletion) {
				// The existing selection is replaced only when the saved flag says a selection was
				// stored.
				mDeletionSelectionIndices.clear();
				mDeletionSelectionItems.clear();

				boolean[] isItemChecked = outState.getBooleanArray(KEY_ITEMS_CHECKED_FOR_DELETION);
				if (isItemChecked != null) {

					for (int i = 0; i < isItemChecked.length; i++) {
						// False entries are stored too, e.g. [false, true] stores 0→false and
						// 1→true. Reads treat false the same as absent.
						putSelectionPosition(i, isItemChecked[i]);
					}
				}
				// Restore the contents
				Parcelable[] deletionItems = outState.getParcelableArray(KEY_ITEMS_FOR_DELETION);

				if (deletionItems != null) {
					for (int i = 0; i < deletionItems.length; i++) {
						// Items are restored only at checked positions. Both arrays are aligned by
						// position, as written by saveItemsInstanceState.
						if (getSelectionIndexState(i)) {
							Parcelable item = deletionItems[i];
							// Cannot use put(Item item) here since type Item is just Parcelable
							((SparseArray) mDeletionSelectionItems).put(i, item);
						}
					}
				}
			}
		}
	}

	/**
	 * This will make sure that delete members are stored to bundle and will be restored at
	 * the end of lifecycle
	 * @param outState the state to store into bundle
	 */
	public void saveItemsInstanceState(Bundle outState) {
		// Save the ActionBar Editing Mode
		outState.putInt(KEY_ACTION_MODE_DELETE, mDeleteMode.ordinal());

		// Save the items that have been marked to be deleted
		final boolean hasItemsSelectedForDeletion = mDeletionSelectionItems.size() > 0;
		// Both arrays are sized by the cached count and aligned by position. With a count of 4 and
		// {1, 2} selected, this stores [F, T, T, F] and [null, a, b, null].
		if (hasItemsSelectedForDeletion) {
			// The list of which items are checked for deletion.
			boolean[] isItemChecked = new boolean[getItemCount()];
			for (int i = 0; i < isItemChecked.length; i++) {
				isItemChecked[i] = mDeletionSelectionIndices.get(i, false);
			}
			outState.putBooleanArray(KEY_ITEMS_CHECKED_FOR_DELETION, isItemChecked);

			// Keep the items that have been marked to be deleted
			Parcelable[] itemsMarkedForDeletion = new Parcelable[getItemCount()];
			for (int i = 0; i < itemsMarkedForDeletion.length; i++) {
				if (mDeletionSelectionIndices.get(i, false)) {
					itemsMarkedForDeletion[i] = mDeletionSelectionItems.get(i);
				}
			}
			outState.putParcelableArray(KEY_ITEMS_FOR_DELETION, itemsMarkedForDeletion);
		}
		// The flag is written even when false, so retrieval knows whether the arrays belong to
		// this save.
		outState.putBoolean(KEY_HAS_DELETE_SELECTION, hasItemsSelectedForDeletion);
	}

	/**
	 * Set the {@link ActionMode} object reference that will be used by this class
	 */
	public void setActionMode(ActionMode actionMode) {
		mActionMode = actionMode;
	}

	/**
	 * Set the {@link android.widget.CheckBox} state for an item inside the list
	 * @param deleteAlarmCheckBox the {@link CheckBox} that has been recycled to show the data
	 * @param item the {@link Item} which contains the data necessary for determining the checked
	 * status from previous user deletion selection
	 * @param position the position of the item in question. This is important so a previous item that
	 * has been checked can retain its checked status
	 */
	public void setDeleteSelection(CheckBox deleteAlarmCheckBox, Item item, int position) {
		if (deleteAlarmCheckBox != null) {
			// A checked position gets its item re-added. This rebuilds the items array when only
			// the indices survived. Unchecked positions are not removed here.
			final boolean selectionIndexState = getSelectionIndexState(position);
			deleteAlarmCheckBox.setChecked(selectionIndexState);
			if (selectionIndexState) {
				mDeletionSelectionItems.put(position, item);
			}
		}
	}

	/**
	 * Set the {@link TextView} reference that will be used in order to set the counter
	 * for the multiple deletion
	 * @param deletionCounterReference {@link TextView} that shows the counter
	 */
	public void setDeletionCounterReference(TextView deletionCounterReference) {
		this.mDeleteCounterText = deletionCounterReference;
	}

	/**
	 * Set the {@link TextView} reference that will be used in order to set the counter
	 * for the multiple deletion
	 * @param deletionCounterReference {@link TextView} that shows the counter
	 * @param correctionCounter number of adapter entries that do not hold an item
	 */
	public void setDeletionCounterReference(TextView deletionCounterReference,
			int correctionCounter) {
		setDeletionCounterReference(deletionCounterReference);
		// Only this overload sets the correction count; the one-argument form keeps the previous
		// value.
		this.mCorrectionCount = correctionCounter;
	}

	/**
	 * Update the selection of items to be deleted by passing a flag which indicates whether or not
	 * an item is checked and its data. This is done because we have to keep track of both the inner
	 * checked/unchecked status of an {@link android.widget.CheckBox} and of the data
	 * @param isChecked whether or not the user has checked this specific {@link android.widget.CheckBox}
	 * @param position the position of the item in which the checkbox was affected
	 * @param thisItem the {@link Item} that the checkbox represents. Null can be provided
	 * when this method is only used to un-check a checkbox
	 */
	public void updateDeletionSelection(boolean isChecked, int position, Item thisItem) {

		if (isChecked) {
			putSelectionPosition(position, isChecked);

			// With a null item, the index is checked but the counter does not grow until
			// setDeleteSelection adds the item during binding.
			if (thisItem != null) {
				mDeletionSelectionItems.put(position, thisItem);
				// Update item count here in order to use it for popupMenu actions
				updateItemCount();
			}
		} else {
			// Unchecking removes both entries. When no items remain, the action mode is finished.
			mDeletionSelectionIndices.delete(position);
			mDeletionSelectionItems.delete(position);

			// If it was the last checkbox that was unchecked, then finish the action mode
			if (mDeletionSelectionItems.size() == 0) {
				finishActionMode();
			}
		}

		// The counter is skipped when no counter TextView has been set.
		if (mDeleteCounterText != null) {
			setDeleteCounterText();
		}
	}

	/**
	 * Interface assigned to the {@link DeleteController} implementation. This will be used
	 * in order to perform the delete and restore operations on the selected items
	 * @param <Item> This is the Object that provides the model for accessing data and is part
	 * of the {@link DeleteController} data structures too
	 */
	public interface DeleteDelegate<Item> {

		/**
		 * Delete the selected items
		 * @param totalItemCount The total count of items that are held inside the {@link ItemAdapter}
		 * @param itemsForDeletion A full list of items that are marked for deletion, keyed by position
		 */
		public void deleteItemsBatch(int totalItemCount,
				SparseArray<Item> itemsForDeletion);

		/**
		 * Add deleted items back after the user hit undo
		 * @param totalItemCount The total count of items that currently are held inside the
		 * {@link ItemAdapter}
		 * @param itemsForAddition A full list of retained items that have been saved during
		 * a delete operation
		 * @param positionOffset The position value passed in by the caller of the restore
		 */
		void addItemsBatch(int totalItemCount, SparseArray<Item> itemsForAddition, int positionOffset);
	}
}
