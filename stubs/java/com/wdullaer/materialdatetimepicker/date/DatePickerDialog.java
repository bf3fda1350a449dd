// Stand-in for MaterialDateTimePicker's DatePickerDialog: every served version needs the Android support library.
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/** Shows the framework's date picker dialog and reports the picked date to the listener. */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;
    private Calendar mMaxDate;
    private Integer mAccentColor;
    private String mTitle;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    /** The framework picker has no year-first mode, so this has no effect. */
    public void showYearPickerFirst(boolean yearPickerFirst) {
    }

    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate;
    }

    /** Colours the dialog's buttons. */
    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework's own picker stands in for the library's calendar view, so its look
        // follows the app theme rather than the library's layout.
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        if (mListener != null) {
                            mListener.onDateSet(DatePickerDialog.this, year, month, day);
                        }
                    }
                }, mYear, mMonth, mDay);
        if (mMaxDate != null) {
            dialog.getDatePicker().setMaxDate(mMaxDate.getTimeInMillis());
        }
        if (mTitle != null) {
            dialog.setTitle(mTitle);
        }
        if (mAccentColor != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Only the two buttons take the accent colour here, whereas the library's own
                    // dialog also tints its header and the selected day.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mAccentColor);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mAccentColor);
                }
            });
        }
        return dialog;
    }
}
