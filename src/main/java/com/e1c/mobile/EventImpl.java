/*
 * Static JNI bridge to a calendar event held in native code and addressed by a long handle.
 * Getters read one field. Setters write one field together with a globalKey string passed through
 * to native code, and setGlobalKey sets that key alone. Only getRecurrenceFromInt runs in Java,
 * turning a recurrence code into an iCalendar frequency rule string.
 */
package com.e1c.mobile;

class EventImpl {

    public static native String getSubject(long eventHandle);

    public static native void setSubject(long eventHandle, String subject, String globalKey);

    public static native String getDescription(long eventHandle);

    public static native void setDescription(long eventHandle, String description, String globalKey);

    public static native String getLocation(long eventHandle);

    public static native void setLocation(long eventHandle, String location, String globalKey);

    /**
     * Start and end dates cross the bridge as long millisecond values, as the setters' parameter
     * name shows.
     */
    public static native long getStartDate(long eventHandle);

    public static native void setStartDate(long eventHandle, long millis, String globalKey);

    public static native long getEndDate(long eventHandle);

    public static native void setEndDate(long eventHandle, long millis, String globalKey);

    public static native boolean getAllDay(long eventHandle);

    public static native void setAllDay(long eventHandle, boolean allDay, String globalKey);

    public static native String getTimeZone(long eventHandle);

    public static native void setTimeZone(long eventHandle, String timeZoneId, String globalKey);

    public static native String getOrganizer(long eventHandle);

    public static native void setOrganizer(long eventHandle, String organiser, String globalKey);

    public static native int getRecurrence(long eventHandle);

    /**
     * Codes 1 to 4 map to daily, weekly, monthly and yearly, so 3 gives "FREQ=MONTHLY". Zero,
     * negative codes and codes above 4 give null.
     */
    public static String getRecurrenceFromInt(int index) {
        switch (index) {
            case 1:
                return "FREQ=DAILY";
            case 2:
                return "FREQ=WEEKLY";
            case 3:
                return "FREQ=MONTHLY";
            case 4:
                return "FREQ=YEARLY";
            default:
                return null;
        }
    }

    public static native void setRecurrence(long eventHandle, int recurrence, String globalKey);

    public static native int[] getReminders(long eventHandle);

    public static native void setReminders(long eventHandle, int[] reminders, String globalKey);

    public static native String[] getAttendees(long eventHandle);

    public static native void setAttendees(long eventHandle, String[] attendees, String globalKey);

    public static native void setGlobalKey(long eventHandle, String globalKey);
}
