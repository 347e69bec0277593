package se.jalrizo.mobile.lock.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilities of writing and reading to/from OutputStream/InputStream.
 */
public class StreamUtil {
    /**
     * Writes a Date to the <code>OutputStream</code>. byte 1 = year-2000; Eg. 12 for year 2012 byte 2 = month (1-12)
     * byte 3 = day byte 4 = hour byte 5 = minute byte 6 = second
     * 
     * @param dateTime The <code>Date</code> to write.
     * @param os The <code>OutputStream</code> to write the date to.
     * @throws IOException If someting goes wrong writing to stream.
     */
    public static void writeDate(Date dateTime, OutputStream os) throws IOException {
        // The fields are taken in the default time zone, so the written bytes are local time.
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime);

        // Years before 2000 or after 2255 fall outside one byte; OutputStream.write keeps only the
        // low 8 bits, so 2012 gives 12.
        int year = c.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is zero-based, hence the +1 when writing so January is sent as 1.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);

        os.write(year);
        os.write(month + 1);
        os.write(day);
        os.write(h);
        os.write(m);
        os.write(s);
    }
}
