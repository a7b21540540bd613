/*
 * Formats millisecond timestamps into the date strings used for validity periods, plain dates,
 * full date-times, remaining hours and start-of-sale times. Each public method builds a Calendar
 * in the default time zone and hands it to a private appender that writes into a StringBuilder.
 */
package com.taobao.ecoupon.model;

import java.util.Calendar;

public class ValidateInfoFormatStrategy {
    /**
     * End values below this are treated as a day count instead of a timestamp.
     */
    private static final long LEAST_TIME_VALUE = 1000;
    
    /**
     * A beginDate of 0 means the period runs from the purchase date. The output is then either "N
     * days valid" text or a date range from purchase; otherwise it is "begin至end" with both dates
     * unpadded.
     */
    public static String getValidateInfo(long beginDate,long endDate){
        StringBuilder builder = new StringBuilder();
        if(beginDate == 0){
            appendValidateInfoWithEndDate(builder, endDate);
            return builder.toString();
        }
        
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTimeInMillis(beginDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endDate);
        appendValidateInfoWithCal(builder, beginCal, endCal);
        
        return builder.toString();
    }
    
    public static String getDateString(long date){
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);

        StringBuilder builder = new StringBuilder();
        appendTimeToStringBuilder(builder, dateCal);

        return builder.toString();
    }
    
    public static String getDateTimeString(long date){
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);

        StringBuilder builder = new StringBuilder();
        appendDateTimeToStringBuilder(builder, dateCal);

        return builder.toString();
    }

    public static String getHoursRemainString(long time) {
        // Integer division truncates toward zero, so 5,400,000 ms gives 1 hour.
        long hours = time / 3600000L;
        return hours + "小时";
    }

    public static String getStartBuyString(long date) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);

        StringBuilder builder = new StringBuilder();
        appendTimeWithStartBuyFormat(builder, dateCal);

        return builder.toString();

    }
    
    private static void appendValidateInfoWithCal(StringBuilder builder,Calendar beginCal,Calendar endCal){
        appendTimeToStringBuilder(builder, beginCal);
        builder.append("至");
        appendTimeToStringBuilder(builder, endCal);
    }
    
    private static void appendValidateInfoWithEndDate(StringBuilder builder,long endDate){
        builder.append("从购买之日起");
        // Small values are a number of days rather than a timestamp
        if (endDate < LEAST_TIME_VALUE) {
            builder.append(endDate);
            builder.append("天内有效");
            return;
        }

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endDate);
        builder.append("至");
        appendTimeToStringBuilder(builder, endCal);

    }
    
    private static void appendTimeToStringBuilder(StringBuilder builder,Calendar cal){
        builder.append(cal.get(Calendar.YEAR));
        builder.append("-");
        // Calendar months start at 0, hence +1. Fields are not padded, so 5 March 2024 prints as
        // 2024-3-5.
        builder.append(cal.get(Calendar.MONTH)+1);
        builder.append("-");
        builder.append(cal.get(Calendar.DAY_OF_MONTH));
    }

    private static void appendDateTimeToStringBuilder(StringBuilder builder, Calendar cal) {
        builder.append(cal.get(Calendar.YEAR));
        builder.append("-");
        
        // Every field after the year is zero-padded to two digits, giving the form 2024-03-05
        // 09:07:03.
        int month = cal.get(Calendar.MONTH) + 1;
        if(month < 10){
            builder.append("0");
            builder.append(month);
        }else{
            builder.append(month);
        }
        
        builder.append("-");
        
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if(day < 10){
            builder.append("0");
            builder.append(day);
        }else{
            builder.append(day);
        }
        
        builder.append(" ");
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if(hour < 10){
            builder.append("0");
            builder.append(hour);
        }else{
            builder.append(hour);
        }
        
        builder.append(":");
        
        int minuate = cal.get(Calendar.MINUTE);
        if(minuate < 10){
            builder.append("0");
            builder.append(minuate);
        }else{
            builder.append(minuate);
        }
        
        builder.append(":");
        
        int second = cal.get(Calendar.SECOND);
        if(second < 10){
            builder.append("0");
            builder.append(second);
        }else{
            builder.append(second);
        }
    }

    private static void appendTimeWithStartBuyFormat(StringBuilder builder, Calendar cal) {
        builder.append(cal.get(Calendar.MONTH) + 1);
        builder.append("月");
        builder.append(cal.get(Calendar.DAY_OF_MONTH));
        builder.append("日");
        builder.append(" ");
        builder.append(cal.get(Calendar.HOUR_OF_DAY));
        builder.append(":");
        int minute = cal.get(Calendar.MINUTE);
        if (minute < 10) {
            // Only minutes are padded, so 5 March at 9:07 prints as 3月5日 9:07.
            builder.append(0);
        }
        builder.append(minute);
    }
}
