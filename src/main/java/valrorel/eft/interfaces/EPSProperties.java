/*
 * Extends Properties with typed getters that each return a caller-supplied default when the key is
 * missing or its text won't parse. Each getter reads through the overridden two-argument
 * getProperty, which trims the value, then parses the text.
 */
package valrorel.eft.interfaces;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class EPSProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getProperty(String key, String defaultValue)
    {
        // Trimming lets a value such as " 5 " still parse as 5.
        String val = getProperty(key);
        if (val != null)
            val = val.trim();
        return (val == null) ? defaultValue : val;
    }

    public int getInteger(String key, int defaultValue)
    {
        try
        {
            // A missing key parses the default's own text, e.g. 10 becomes "10" and then 10, while
            // "abc" throws and returns the default.
            return Integer.parseInt(getProperty(key, "" + defaultValue));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue)
    {
        try
        {
            return Long.parseLong(getProperty(key, "" + defaultValue));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public long getLongHex(String key, long defaultValue)
    {
        try
        {
            String value = getProperty(key, Long.toHexString(defaultValue));
            // An optional "0x" prefix is dropped, so "0x1F" and "1F" both give 31.
            if (value.startsWith("0x"))
                value = value.substring(2);
            return Long.parseLong(value, 16);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        try
        {
            // Any text other than "true" in any case, such as "yes", gives false even when the
            // default is true.
            return getProperty(key, "" + defaultValue).equalsIgnoreCase("true");
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public Calendar getTime(String key, String defaultValue)
    {
        String value = getProperty(key, "" + defaultValue);
        // Patterns are tried in this order, so the first one that parses decides the result.
        DateFormat[] dateFormats = { 
                new SimpleDateFormat("HH:mm:ss"),
                new SimpleDateFormat("HH:mm"),
                new SimpleDateFormat("HHmmss"),
                new SimpleDateFormat("HHmm"),
                new SimpleDateFormat("HH") 
            };
        // try each format in turn until one parses
        for (int i=0; i<dateFormats.length; i++)
        {
            try
            {
                Calendar result = new GregorianCalendar();
                result.setTime(dateFormats[i].parse(value));
                return result;
            }
            catch (Exception e)
            {
                continue;
            }
        }
        // Reached when no pattern parses, including a missing key with a null default, which
        // becomes the text "null".
        return null;
    }
}
