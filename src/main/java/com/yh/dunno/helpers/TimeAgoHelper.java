package com.yh.dunno.helpers;

import android.text.format.DateUtils;

public class TimeAgoHelper {

    /**
     * How long ago the given epoch-millisecond time was, for example "5 minutes ago".
     */
    public static String timeAgo(final long milliseconds) {
        return DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
