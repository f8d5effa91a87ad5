/*
 * Shows the timer history in a RecyclerView, with position 0 as a header row and every later
 * position as a history time formatted by TimerActivity.formatTime. The list given to the
 * constructor is kept by reference and refilled in place by updateTimerHistoryList, which then
 * redraws every row. Each item row forwards clicks, long clicks and checkbox changes to the
 * listeners installed through the setters, passing the time and position captured at its last
 * bind. Checkboxes are shown only while the fragment reports action mode, and they are ticked by
 * matching the row's time against the delete list.
 */
package com.sonyericsson.organizer.timer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the recycler view showing the timer history.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index 0 lines up with the header row, so its value is never shown as a time, yet it still
     * counts toward getItemCount.
     */
    private List<Long> mHistoryList;
    /**
     * Stays null until setHistoryDeleteList is called, and binding then leaves each checkbox's
     * ticked state as it was.
     */
    private List<Long> mHistoryDeleteList;
    private TimerActivity.TimerFragment mTimerFragment;
    private Locale mLocale;
    private boolean mIsRecentTimersEnabled;
    private OnItemClickListener mItemClickListener;
    private OnCheckChangedListener mItemCheckChangedListener;
    private OnItemLongClickListener mItemLongClickListener;

    /**
     * Set in onCreateViewHolder from the parent and read in onBindViewHolder; RecyclerView creates
     * a holder before it binds one, so this is set before its first use.
     */
    private Context mContext;

    /**
     * The constructor
     *
     * @param history The timer history.
     * @param timerFragment The {@link TimerActivity.TimerFragment} that contains the recycler view.
     * @param locale The locale used to format digits.
     */
    public HistoryAdapter(List<Long> history, TimerActivity.TimerFragment timerFragment, Locale locale) {
        mHistoryList = history;
        mTimerFragment = timerFragment;
        mLocale = locale;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        return mHistoryList.size();
    }

    /**
     * Called by the recyclerview
     *
     * @param position the position in the recyclerview
     * @return the id of the layout to use
     */
    @Override
    public int getItemViewType(int position) {
        // The layout resource ids double as view types, and onCreateViewHolder switches on them to
        // choose the layout and the holder class.
        return isPositionHeader(position) ? R.layout.timer_history_header : R.layout.timer_history_item;
    }

    /**
     * connect the data from the history list to the ViewHolder
     *
     * @param holder the HistoryItemViewHolder
     * @param position The position in the RecyclerView
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders carry no data, so only item rows are bound.
        if (holder instanceof HistoryItemViewHolder) {
            HistoryItemViewHolder historyItemViewHolder = (HistoryItemViewHolder) holder;
            final Long time = mHistoryList.get(position);

            historyItemViewHolder.bindText(TimerActivity.formatTime(mContext, time, mLocale));
            historyItemViewHolder.bindTime(time);
            historyItemViewHolder.bindPosition(position);

            if (mTimerFragment.isInActionMode()) {
                historyItemViewHolder.getCheckbox().setVisibility(View.VISIBLE);

                if (mHistoryDeleteList != null) {
                    // setChecked fires onCheckedChanged whenever the state actually changes, so
                    // the check listener also hears changes made during binding. Because contains
                    // compares Long values, two history entries of the same time, for example
                    // 60000 ms each, are both shown as ticked.
                    historyItemViewHolder.getCheckbox().setChecked(mHistoryDeleteList.contains(time));
                }
            } else {
                historyItemViewHolder.getCheckbox().setVisibility(View.GONE);
                historyItemViewHolder.getCheckbox().setChecked(false);
            }

            // Reads the flag at bind time, so calling setRecentTimersEnabled alone does not change
            // rows that are already on screen.
            holder.itemView.setEnabled(mIsRecentTimersEnabled);
        }
    }

    /**
     * sets the correct view for the type of item
     *
     * @param parent The RecyclerView.
     * @param viewType The id of the layout according to {@link #getItemViewType(int)}
     * @return The ViewHolder to be used
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        mContext = parent.getContext();

        switch (viewType) {
            case R.layout.timer_history_header:
                view = LayoutInflater.from(mContext).inflate(R.layout.timer_history_header, parent, false);
                viewHolder = new HistoryHeaderViewHolder(view);
                break;
            case R.layout.timer_history_item:
                view = LayoutInflater.from(mContext).inflate(R.layout.timer_history_item, parent, false);
                viewHolder = new HistoryItemViewHolder(view);
                break;
            default:
                // Reached for any view type other than the two layouts that getItemViewType
                // returns.
                throw new RuntimeException("There is no type that matches the type " + viewType);
        }

        return viewHolder;
    }

    public void setHistoryDeleteList(List<Long> historyDeleteList) {
        mHistoryDeleteList = historyDeleteList;
    }

    public void setOnCheckChangedListener(OnCheckChangedListener checkChangedListener) {
        mItemCheckChangedListener = checkChangedListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnLongItemClickListener(OnItemLongClickListener longClickListener) {
        mItemLongClickListener = longClickListener;
    }

    public void setRecentTimersEnabled(boolean isRecentTimersEnabled) {
        mIsRecentTimersEnabled = isRecentTimersEnabled;
    }

    void updateTimerHistoryList(Long[] history) {
        // Mutates the very list passed to the constructor instead of replacing it.
        mHistoryList.clear();
        mHistoryList.addAll(Arrays.asList(history));

        // Rebinds every row, which also applies the current action mode, delete list and enabled
        // flag.
        notifyDataSetChanged();

    }

    /**
     * The header in the timer history list
     */
    public class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {

        public HistoryHeaderViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * A ViewHolder for a timer history item
     */
    public class HistoryItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Holds the adapter position from the last bindPosition call, and that value is what the
         * check and long-click listeners receive.
         */
        private int mItemPosition;
        private TextView mTimerHistoryText;
        private long mTime;
        private CheckBox mCheckbox;

        public HistoryItemViewHolder(View view) {
            super(view);
            mTimerHistoryText = (TextView) view.findViewById(R.id.timer_history_text);
            mCheckbox = (CheckBox) view.findViewById(R.id.timer_delete_checkbox);
            // The same holder is the checkbox listener and the row's click and long-click
            // listener, so each callback reports this holder's bound time.
            mCheckbox.setOnCheckedChangeListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

        }

        public void bindPosition(int itemPosition) {
            setItemPosition(itemPosition);
        }

        public void bindText(String text) {
            getTimerHistoryText().setText(text);
        }

        public void bindTime(Long time) {
            setTime(time);
        }

        public CheckBox getCheckbox() {
            return mCheckbox;
        }

        public int getItemPosition() {
            return mItemPosition;
        }

        public long getTime() {
            return mTime;
        }

        public TextView getTimerHistoryText() {
            return mTimerHistoryText;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (mItemCheckChangedListener != null) {
                mItemCheckChangedListener.onCheckChanged(buttonView, getTime(), getItemPosition(), isChecked);
            }
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getTime());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClicked(v, getItemPosition(), getTime());
            }
            // Returns true even when no listener is set, so the long press is consumed and no
            // ordinary click follows it.
            return true;
        }

        public void setCheckbox(CheckBox checkbox) {
            mCheckbox = checkbox;
        }

        public void setItemPosition(int itemPosition) {
            mItemPosition = itemPosition;
        }

        public void setTime(long time) {
            mTime = time;
        }

    }
    /**
     * Takes position before time, while OnCheckChangedListener takes time before position, so
     * callers must watch the argument order.
     */
    public interface OnItemLongClickListener {
        void onItemLongClicked(View view, int position, long time);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, long time);
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(View view, long time, int position, boolean isChecked);
    }
}
