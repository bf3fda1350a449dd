package com.ixrotix.hungrysd;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and the ordering-hours rule shared by the screens.
 */
public class Globals {

    // The server's timestamps (getServerTime, getDayForMenuQuery) use exactly this pattern.
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // US dollars, e.g. 12.5 gives "$12.50".
    public static final NumberFormat PRICE_FORMATTER = NumberFormat.getCurrencyInstance(Locale.US);

    /**
     * Monday to Friday ordering is closed from 11:00 to 13:59 and open otherwise; Saturday and
     * Sunday are open all day. The same rule as the server's.
     */
    public static boolean inBusinessHour(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        // Saturday and Sunday return before the hour is read, so weekends are open at any hour.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
            return true;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hour 10 (up to 10:59) is open, hours 11 to 13 are closed, and 14:00 is open again.
        return hour < 11 || hour >= 14;
    }
}
