/*
 * Static helpers: a redirectable debug output stream, locale-formatted timestamp strings, and a
 * reversible swap between colons and underscores.
 */
package edu.stanford.peer.ustorit;

import java.io.PrintStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;

public class UstUtil
{
    static String userTable = "users";
    static String lockerTable = "lockers";
    static String credTable = "credentials";
    static String fileTable = "files";
    
    /**
     * Defaults to System.out; setOutputStream redirects every later debugInfo line.
     */
    static PrintStream out =System.out;
    public static void setOutputStream(PrintStream out){
        UstUtil.out=out;
    }
    public static void debugInfo(String s)
    {
        out.println(s);
    }
    
    public static String getDisplayDate(Timestamp time){
        long l_time = time.getTime();
        // Short date and short time in the default locale; getLongDisplayDate uses a medium date
        // and a long time.
        return DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT).format(new Date(l_time));
    }
    
    public static String getLongDisplayDate(Timestamp time){
        long l_time = time.getTime();
        return DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.LONG).format(new Date(l_time));
    }

    /**
     * Example: 12:30:00 becomes 12_30_00, and getDate turns it back; input that already holds
     * underscores does not round-trip.
     */
    public static String getExtension(String create_date) {
        char[] extension = new char[create_date.length()];
        for (int i = 0; i < create_date.length(); i++) {
            char c = create_date.charAt(i);
            if (c == ':') c = '_';
            extension[i] = c;
        }
        return new String(extension);
    }

    public static String getDate(String extension) {
        char[] date = new char[extension.length()];
        for (int i = 0; i < extension.length(); i++) {
            char c = extension.charAt(i);
            if (c == '_') c = ':';
            date[i] = c;
        }
        return new String(date);
    }
}
