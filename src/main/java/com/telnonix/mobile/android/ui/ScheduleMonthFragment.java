/*
 * Shows one month as a grid of day cells, padded with blank cells so the 1st falls under its
 * weekday, and marks days that have schedule targets, the 1st, the selected day and today. When
 * resumed, it fetches through a Parse cloud function which days of the month hold targets, stores
 * that list and redraws the grid through refreshMonthView. Tapping a numbered cell sets that day
 * on the month calendar and hands it to the listener's selectDate. The listener is also told when
 * the centre page has drawn its last cell, so it can size the grid.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ScheduleMonthFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(ScheduleMonthFragment.class);

    /**
     * The grid drawing and the click handler both use this same Calendar object; its DATE field
     * decides which cell gets the selection border.
     */
    private Calendar currentMonth;
    /**
     * Reset by refreshMonthView; the adapter asks the listener, not this field, whether drawing
     * has finished.
     */
    private boolean hasCompletedDraw;
    private ScheduleMonthListener mCallback;
    /**
     * Only the centre page reports its finished draw to the listener.
     */
    private boolean isCenterPage;
    /**
     * Day entries from the cloud function, each a map with an int under "day" and a boolean under
     * "doesContain"; null until the first reply arrives.
     */
    private ArrayList<HashMap> targetDays;

    private MonthAdapter monthAdapter;

    private ViewGroup root;
    private GridView monthView;

    public boolean isCenterPage() {
        return isCenterPage;
    }

    public void setIsCenterPage(boolean isCenterPage) {
        this.isCenterPage = isCenterPage;
    }

    public boolean hasCompletedDraw() {
        return hasCompletedDraw;
    }

    public void setHasCompletedDraw(boolean hasCompletedDraw) {
        this.hasCompletedDraw = hasCompletedDraw;
    }

    public ArrayList<HashMap> getTargetDays() {
        return targetDays;
    }

    public void setTargetDays(ArrayList<HashMap> targetDays) {
        this.targetDays = targetDays;
    }

    public Calendar getCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(Calendar currentMonth) {
        this.currentMonth = currentMonth;
    }

    public void setmCallback(ScheduleFragment fragment) {
        this.mCallback = fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view may be gone or the fragment detached; initMonthView also checks the activity
        // and the grid itself.
        if (isAdded() && getView() != null) {
            initMonthView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_schedule_month, container, false);

        monthView = (GridView) root.findViewById(R.id.monthGridView);
        this.root = root;
        return root;
    }

    /**
     * The first call builds the adapter and click handler and then fetches the month. Later calls
     * redraw at once with the stored days and then fetch again, so the grid shows the old marks
     * until the reply arrives.
     */
    public void initMonthView() {
        if (getActivity() != null && monthView != null) {
            if (monthAdapter == null) {
                monthAdapter = new MonthAdapter(getCurrentMonth(), mCallback, (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                monthView.setAdapter(monthAdapter);
                monthView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mCallback != null) {
                            // Blank leading cells have empty text, so taps on them are ignored.
                            TextView t = (TextView) view.findViewById(R.id.monthDayText);
                            if (t.getText().length() > 0) {
                                // The month's own Calendar is changed in place, so its DATE
                                // becomes the tapped day; ScheduleFragment copies the fields it
                                // needs rather than keeping this object.
                                Calendar selectedDate = getCurrentMonth();
                                selectedDate.set(Calendar.DATE, Integer.valueOf(t.getText().toString()));
                                mCallback.selectDate(selectedDate);
                            }
                        }
                    }
                });
                if (getCurrentMonth() != null) {
                    getScheduleForMonth();
                } else {
                    refreshMonthView();
                }
            } else {
                refreshMonthView();
                if (getCurrentMonth() != null) {
                    getScheduleForMonth();
                }
            }
        }
    }

    /**
     * relativeDayPosition counts day numbers as the cells are drawn. If a cell comes in out of
     * order, the counter is set to the day count before that cell.
     */
    private class MonthAdapter extends BaseAdapter {
        private int relativeDayPosition = 0;
        private Calendar currentMonth;
        private ScheduleMonthListener mCallback;
        private LayoutInflater inflater;
        private ArrayList<HashMap> targetDays;

        public MonthAdapter(Calendar currentMonth, ScheduleMonthListener mCallback, LayoutInflater inflater) {
            this.currentMonth = currentMonth;
            this.mCallback = mCallback;
            this.inflater = inflater;
        }

        public void setRelativeDayPosition(int pos) {
            this.relativeDayPosition = pos;
        }

        public void setTargetDays(ArrayList<HashMap> targetDays) {
            this.targetDays = targetDays;
        }

        public void setCurrentMonth(Calendar currentMonth) {
            this.currentMonth = currentMonth;
        }

        public void setInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public void setmCallback(ScheduleMonthListener mCallback) {
            this.mCallback = mCallback;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each new cell stores its original text colours and frame background in their tags,
            // so a recycled cell can be put back to plain before it is drawn again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_schedule_month_day, null);
                TextView newDayText = (TextView) convertView.findViewById(R.id.monthDayText);
                newDayText.setTag(newDayText.getTextColors());
                View newFrame = convertView.findViewById(R.id.dateFrames);
                newFrame.setTag(newFrame.getBackground());
            }
            TextView resetDayText = (TextView) convertView.findViewById(R.id.monthDayText);
            resetDayText.setText("");
            resetDayText.setTextColor((ColorStateList) resetDayText.getTag());
            View resetFrame = convertView.findViewById(R.id.dateFrames);
            resetFrame.setBackgroundDrawable((Drawable) resetFrame.getTag());
            // Every cell starts blank with no marker, so leading cells and recycled cells show
            // nothing of their previous day.
            convertView.findViewById(R.id.targetAvailableView).setVisibility(View.GONE);

            // Counts the days before this cell. E.g. if the 1st is a Wednesday, getFirstDay gives
            // 4 and there are three blank cells, so position 5 gives 5 - 3 = 2 and the cell shows
            // day 3; positions within the blanks give 0.
            int dayCountBefore = Math.max(0, position - (getFirstDay() - 1));
            if (relativeDayPosition != dayCountBefore) {
                relativeDayPosition = dayCountBefore;
                LogUtils.LOGD(TAG, "Incorrect position");
            }
            // Blank leading cells skip the drawing; the upper bound holds for any position the
            // grid asks for.
            if (position >= getFirstDay() - 1 && position < getCount()) {
                // After the resync this is always below the month length for a day cell, so the
                // counter runs from 1 to the last day.
                if (relativeDayPosition < currentMonth.getActualMaximum(Calendar.DATE)) {
                    relativeDayPosition++;

                    TextView dayTextView = (TextView) convertView.findViewById(R.id.monthDayText);
                    dayTextView.setText(String.valueOf(relativeDayPosition));

                    View targetAvailableView = convertView.findViewById(R.id.targetAvailableView);
                    targetAvailableView.setVisibility(View.GONE);

                    // Only the first entry for a day is checked; a matching entry with doesContain
                    // false still ends the search.
                    if (targetDays != null) {
                        for (HashMap targetDay : targetDays) {
                            if (((int) targetDay.get("day")) == relativeDayPosition) {
                                if ((boolean) targetDay.get("doesContain")) {
                                    targetAvailableView.setBackgroundResource(R.drawable.schedule_circle_fill);
                                    targetAvailableView.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                    }

                    View dateFrame = convertView.findViewById(R.id.dateFrames);

                    // Later rules overwrite earlier ones: the 1st gets a grey disc, the month
                    // calendar's DATE gets a border, and today, if shown in this month and year,
                    // gets a filled disc with white text.
                    if (relativeDayPosition == 1) {
                        dateFrame.setBackgroundResource(R.drawable.schedule_circle_fill_grey);
                    }
                    if (currentMonth.get(Calendar.DATE) == relativeDayPosition) {
                        dateFrame.setBackgroundResource(R.drawable.schedule_circle_border);
                    }

                    if (relativeDayPosition == Calendar.getInstance().get(Calendar.DATE) && currentMonth.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
                            && currentMonth.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                        dateFrame.setBackgroundResource(R.drawable.schedule_circle_fill);
                        dayTextView.setTextColor(Color.WHITE);
                        targetAvailableView.setBackgroundResource(R.drawable.schedule_circle_fill_white);
                    }
                }
                // Runs on the centre page's last cell while the listener says drawing isn't
                // finished; with ScheduleFragment as listener that is every time. The listener
                // must be set before day cells are drawn.
                if (!mCallback.hasCompletedDraw() && isCenterPage() && position == getCount() - 1) {
                    mCallback.setHasCompletedDraw(true, currentMonth);
                    mCallback.resizeHeight(monthView, currentMonth);
                }
            }

            return convertView;
        }

        /**
         * Returns the DAY_OF_WEEK of the month's 1st, 1 for Sunday through 7 for Saturday, so
         * firstDay - 1 is the number of blank cells in front of it.
         */
        private int getFirstDay() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, currentMonth.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, 1);
            int firstDay = cal.get(Calendar.DAY_OF_WEEK);
            return firstDay;
        }

        /**
         * Blank cells plus days, e.g. a 31-day month starting on a Wednesday gives 3 + 31 = 34
         * cells; no trailing cells are added.
         */
        @Override
        public int getCount() {
            if (currentMonth != null) {
                int maxDays = currentMonth.getActualMaximum(Calendar.DATE);
                int additionalCells = getFirstDay() - 1;
                int totalCells = maxDays + additionalCells;
                return totalCells;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Sends Calendar.MONTH, which counts from 0, and the current user's object id, so a logged-in
     * Parse user is needed; the year is not sent. A failed call or an empty reply leaves the
     * stored days and the grid as they were.
     */
    public void getScheduleForMonth() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("month", getCurrentMonth().get(Calendar.MONTH));
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("scheduleTargetsForDayForMonth", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (e == null && response != null) {
                    setTargetDays((ArrayList) ((HashMap) response).get("scheduleTargetDayArray"));
                    refreshMonthView();
                }
            }
        });
    }

    /**
     * Resets the draw flag and the adapter's day counter, then reattaches the adapter so the grid
     * is rebuilt from its first cell with the current month and days.
     */
    public void refreshMonthView() {
        setHasCompletedDraw(false);
        if (monthAdapter != null) {
            monthAdapter.setCurrentMonth(getCurrentMonth());
            monthAdapter.setRelativeDayPosition(0);
            monthAdapter.setTargetDays(getTargetDays());
            monthAdapter.notifyDataSetChanged();
            monthView.invalidateViews();
            monthView.setAdapter(monthAdapter);
        }
    }

    /**
     * Implemented by ScheduleFragment, which the month grid uses to report taps and its finished
     * draw.
     */
    public interface ScheduleMonthListener {
        boolean hasCompletedDraw();
        void resizeHeight(GridView gridView, Calendar month);
        void setHasCompletedDraw(boolean hasCompletedDraw, Calendar month);
        void selectDate(Calendar selectedDate);
    }
}
