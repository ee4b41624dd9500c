package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Static helpers for text encodings, little-endian packing and dates. decodeBuffer and
 * unicodeEscapes are shared by all callers without locking.
 */
public final class TextUtil
{
    /** A table for converting windows-1250 bytes to Unicode characters. */
    private static char[] cp1250Table = new char[] { 0, 1, 2, 3, 4, 5, 6, 7,
            '\b', '\t', '\n', 0xb, '\f', '\r', 0xe, 0xf, 0x10, 0x11, 0x12,
            0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d,
            0x1e, 0x1f, ' ', '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*',
            '+', ',', '-', '.', '/', '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', ':', ';', '<', '=', '>', '?', '@', 'A', 'B', 'C', 'D',
            'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '[', '\\', ']', '^',
            '_', '`', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
            'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
            'y', 'z', '{', '|', '}', '~', '\u007f', '\u20ac', 0, '\u201a', 0,
            '\u201e', '\u2026', '\u2020', '\u2021', 0, '\u2030', '\u0160',
            '\u2039', '\u015a', '\u0164', '\u017d', '\u0179', 0, '\u2018',
            '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014', 0,
            '\u2122', '\u0161', '\u203a', '\u015b', '\u0165', '\u017e',
            '\u017a', 160, '\u02c7', '\u02d8', '\u0141', '\u00a4', '\u0104',
            166, 167, 168, '\u00a9', '\u015e', 171, '\u00ac', 173, '\u00ae',
            '\u017b', 176, 177, '\u02db', '\u0142', 180, 181, 182, 183, 184,
            '\u0105', '\u015f', 187, '\u013d', '\u02dd', '\u013e', '\u017c',
            '\u0154', '\u00c1', '\u00c2', '\u0102', '\u00c4', '\u0139',
            '\u0106', '\u00c7', '\u010c', '\u00c9', '\u0118', '\u00cb',
            '\u011a', '\u00cd', '\u00ce', '\u010e', '\u0110', '\u0143',
            '\u0147', '\u00d3', '\u00d4', '\u0150', '\u00d6', '\u00d7',
            '\u0158', '\u016e', '\u00da', '\u0170', '\u00dc', '\u00dd',
            '\u0162', '\u00df', '\u0155', '\u00e1', '\u00e2', '\u0103',
            '\u00e4', '\u013a', '\u0107', '\u00e7', '\u010d', '\u00e9',
            '\u0119', '\u00eb', '\u011b', '\u00ed', '\u00ee', '\u010f',
            '\u0111', '\u0144', '\u0148', '\u00f3', '\u00f4', '\u0151',
            '\u00f6', '\u00f7', '\u0159', '\u016f', '\u00fa', '\u0171',
            '\u00fc', '\u00fd', '\u0163', '\u02d9' };

    /**
     * All zeros until initAsciiFoldTable runs. A size of 400 covers its highest index, 0x017c
     * (380).
     */
    public static char[] asciiFoldTable = new char[400];

    /**
     * Reused by decodeCp1250 and dropped by resetDecodeBuffer.
     */
    private static char[] decodeBuffer = null;
    /**
     * Built on the first unescapeUnicode call.
     */
    private static Hashtable unicodeEscapes = null;

    public static final boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }


    /**
     * Collects all digits of the string into a number; a leading '-'
     * negates the result.
     */
    public static final int parseInt(String s)
    {
        if (s == null || s.length() == 0)
            return 0;

        int i = 0;
        int x = 0;
        int multiplier = 1;
        char c = 0;
        // Scans from the right, giving each digit the next power of ten and skipping non-digits.
        // "1a2" gives 12 and "-3-4" gives -34. Values past the int range wrap silently.
        for (i = s.length() - 1; i >= 0; i--)
        {
            c = s.charAt(i);
            if ((c >= '0') && (c <= '9'))
            {
                x += (c - '0') * multiplier;
                multiplier *= 10;
            }
        }

        // The sign is taken only from the first character.
        if (s.charAt(0) == '-')
            i = -x;
        else
            i = x;

        return i;
    }

    /**
     * Converts a string to a byte array in UTF-8 encoding (not null
     * terminated). Characters above 0x7FF are not encoded correctly.
     *
     * @param s a string to be converted
     * @return the bytes of the input string, in UTF-8 encoding
     */
    public static final byte[] encodeUtf8(String s)
    {
        // Chars 0x80 to 0x7FF become two bytes. For example 0x0105 becomes 0xC4 0x85.
        if (s == null)
            return null;

        int i = 0;
        // The capacity is only a starting size; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((s.length()) >> 1);
        for (i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c > 127)
            {
                byte b = (byte)(0xC0 | ((c >> 6) & 0x1F));
                bos.write(b);
                b = (byte)(0x80 | (c & 0x3F));
                bos.write(b);
            }
            else
            {
                bos.write((byte)c);
            }
        }

        return bos.toByteArray();
    }

    /**
     * Converts a part of a byte array in UTF-8 encoding to a string.
     *
     * @param utf8String bytes in UTF-8 encoding to be converted
     * @param pos index of the first byte
     * @param len number of bytes
     * @return the decoded string, or null for null or empty input
     */
    public static final String decodeUtf8(byte utf8String[], int pos, int len)
    {
        // Null or a zero len gives null, not an empty string.
        if ((utf8String == null) || (len == 0))
            return null;

        // Each byte yields at most one char, so len chars always suffice.
        char[] utf16String = new char[len];
        int i = 0, j = 0, k = 0, l = 0;
        int outLen = 0;
        try
        {
            for (i = pos, k = pos + len; i < k;)
            {
                int c = utf8String[i];
                // A pair is decoded only when the lead byte has its top two bits set and a
                // continuation byte follows within the range. For example 0xC4 0x85 gives (0x04 <<
                // 6) | 0x05 = 0x0105.
                if ((utf8String[i] & 0xC0) == 0xC0 && i + 1 < k &&
                        (utf8String[i + 1] & 0x80) == 0x80)
                {
                    j = utf8String[i] & 0x1F;
                    l = utf8String[i + 1] & 0x3F;
                    c = l | j << 6;
                    // Also consumes the continuation byte.
                    i++;
                }

                utf16String[outLen] = (char)c;
                i++;
                outLen++;
            }
        }
        catch (Exception e)
        {
            // input shorter than pos + len: keep what was decoded
        }

        return new String(utf16String, 0, outLen);
    }

    /**
     * Converts a byte array in UTF-8 encoding to a string.
     *
     * @param utf8String bytes in UTF-8 encoding to be converted
     * @return the decoded string
     */
    public static final String decodeUtf8(byte utf8String[])
    {
        // Unlike the three-argument form, a null array throws NullPointerException here.
        return decodeUtf8(utf8String, 0, utf8String.length);
    }

    /**
     * Fills asciiFoldTable with lower-case mappings and maps Polish letters
     * with diacritics to their plain lower-case ASCII letters.
     */
    public static void initAsciiFoldTable()
    {
        // Row 0 holds source code points; row 1 holds the target in the same column.
        int[][] translationTable = {
                /* Polish letters with diacritics: */
                { 0x0105, 0x0107, 0x0119, 0x0142, 0x0144, 0x00f3, 0x015b, 0x017a, 0x017c,
                        0x0104, 0x0106, 0x0118, 0x0141, 0x0143, 0x00d3, 0x015a, 0x0179, 0x017b, },

                /* Polish letters without diacritics: */
                { 0x0061, 0x0063, 0x0065, 0x006c, 0x006e, 0x006f, 0x0073, 0x007a, 0x007a,
                        0x0041, 0x0043, 0x0045, 0x004c, 0x004e, 0x004f, 0x0053, 0x005a, 0x005a, },
        };
        //fill table with default mappings:
        for (int i = 0; i < asciiFoldTable.length; i++)
        {
            int folded = i;
            if ((i >= 'A') && (i <= 'Z'))
            {
                folded += 'a' - 'A';
            }
            asciiFoldTable[i] = (char)folded;
        }

        //make translations:
        for (int i = 0; i < translationTable[0].length; i++)
        {
            // The target goes through the already filled table, so upper-case targets arrive
            // folded: 0x0104 maps to table['A'], which is 'a'. The default fill must therefore run
            // first.
            asciiFoldTable[translationTable[0][i]] =
                    asciiFoldTable[translationTable[1][i]];
        }
    }

    /**
     * Little-endian, low byte first. The caller must leave 8 bytes of room.
     */
    public static void writeLong(byte target[], int startOffset, long symb)
    {
        target[startOffset] = (byte)(symb & 0xFFL);
        target[startOffset + 1] = (byte)((symb >> 8) & 0xFFL);
        target[startOffset + 2] = (byte)((symb >> 16) & 0xFFL);
        target[startOffset + 3] = (byte)((symb >> 24) & 0xFFL);
        target[startOffset + 4] = (byte)((symb >> 32) & 0xFFL);
        target[startOffset + 5] = (byte)((symb >> 40) & 0xFFL);
        target[startOffset + 6] = (byte)((symb >> 48) & 0xFFL);
        target[startOffset + 7] = (byte)((symb >> 56) & 0xFFL);
    }

    public static void writeInt(byte target[], int startOffset, int symb)
    {
        target[startOffset] = (byte)symb;
        target[startOffset + 1] = (byte)(symb >> 8);
        target[startOffset + 2] = (byte)(symb >> 16);
        target[startOffset + 3] = (byte)(symb >>> 24);
    }

    public static void writeShort(byte target[], int startOffset, int symb)
    {
        target[startOffset] = (byte)symb;
        target[startOffset + 1] = (byte)(symb >> 8);
    }

    /**
     * Layout is a 4-byte little-endian length, then the UTF-8 bytes; null is written as length 0.
     * Returns the bytes written, or 0 with nothing written when target is too short.
     */
    public static int writeString(byte target[], int startOffset, String str)
    {
        int i = 0;
        int bytesWritten = 0;
        if (str == null)
        {
            if (target.length < startOffset + 4)
                return 0;

            for (i = startOffset; i < startOffset + 4; i++)
                target[i] = 0;

            bytesWritten = 4;
        }
        else
        {
            byte[] strBytes = encodeUtf8(str);
            if (target.length < startOffset + 4 + strBytes.length)
                return 0;

            writeInt(target, startOffset, strBytes.length);

            for (i = 0; i < strBytes.length; i++)
            {
                target[startOffset + 4 + i] = strBytes[i];
            }
            bytesWritten = 4 + strBytes.length;
        }

        return bytesWritten;
    }

    public static String readString(byte src[], int offset)
    {
        if (src == null)
            return null;
        // A zero length reads back as null, so both "" and null round-trip to null.
        int strLengthInBytes = readInt(src, offset);
        if (strLengthInBytes == 0)
            return null;

        return decodeUtf8(src, offset + 4, strLengthInBytes);
    }

    public static long readLong(byte src[], int startOffset)
    {
        // Each byte is masked before widening so its sign bit does not spread into higher bytes.
        return (long)(0xFF & src[startOffset + 7]) << 56 |
                (long)(0xFF & src[startOffset + 6]) << 48 |
                (long)(0xFF & src[startOffset + 5]) << 40 |
                (long)(0xFF & src[startOffset + 4]) << 32 |
                (long)(0xFF & src[startOffset + 3]) << 24 |
                (long)(0xFF & src[startOffset + 2]) << 16 |
                (long)(0xFF & src[startOffset + 1]) << 8 |
                (long)(0xFF & src[startOffset]);
    }

    public static int readInt(byte src[], int startOffset)
    {
        return ((0xFF & src[startOffset + 3]) << 24) |
                ((0xFF & src[startOffset + 2]) << 16) |
                ((0xFF & src[startOffset + 1]) << 8) |
                (0xFF & src[startOffset]);
    }

    public static int readShort(byte src[], int startOffset)
    {
        // (b & 0x7F) + (b & 0x80) equals b & 0xFF, so the result is unsigned, 0 to 65535. Bytes
        // 0xFF 0xFF give 65535.
        int res = ((
                (src[startOffset + 1] & 0x7F) + (src[startOffset + 1] & 0x80)) << 8) +
                ((src[startOffset] & 0x7F) + (src[startOffset] & 0x80));
        return res;
    }

    /**
     * Converts a byte array in windows-1250 encoding to a Unicode character array.
     *
     * @param in an array of bytes in windows-1250 encoding to be converted
     * @return an array of input bytes, converted to Unicode
     */
    public static char[] bytesToChars(byte[] in)
    {
        // Allocates fresh arrays on every call, unlike decodeCp1250.
        char[] chars = new char[in.length];
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char)in[i];
        }
        char[] out = new char[chars.length];
        for (int i = 0, n = chars.length; i < n; i++)
        {
            // Masking turns the signed byte into a table index from 0 to 255.
            int c = chars[i] & 0xff;
            out[i] = cp1250Table[c];
        }
        return out;
    }

    public static void resetDecodeBuffer()
    {
        decodeBuffer = null;
    }

    /**
     * Converts a byte array in windows-1250 encoding to a Unicode character array.
     * The returned array is a shared buffer that may be longer than length.
     *
     * @param in an array of bytes in windows-1250 encoding to be converted
     * @return an array of input bytes, converted to Unicode
     */
    public static char[] decodeCp1250(byte[] in, int offset, int length)
    {
        // Reallocates when the buffer is missing or not strictly longer than length. Callers must
        // read only the first length chars.
        if ((decodeBuffer == null) || (decodeBuffer.length <= length))
        {
            decodeBuffer = null;
            decodeBuffer = new char[length];
        }
        for (int i = 0; i < length; i++)
        {
            // The mask keeps the index within the 256-entry table.
            char c = (char)((char)in[offset + i] & 0xff);
            if ((c < 0) && (c >= cp1250Table.length))
            {
                c = 0;
            }
            decodeBuffer[i] = cp1250Table[c];
        }
        return decodeBuffer;
    }

    /**
     * Converts a Unicode character array to a byte array in windows-1250 encoding.
     *
     * @param in an array of Unicode characters to be converted
     * @param addTermination when true, a null character is added to the end of
     *   the output byte array (as its termination)
     * @return an array of input characters, converted to windows-1250 encoding
     */
    public static byte[] encodeCp1250(char[] in, boolean addTermination)
    {
        byte[] out = new byte[in.length + (addTermination ? 1 : 0)];
        for (int i = 0, n = in.length; i < n; i++)
        {
            // use direct conversion for ASCII part:
            if (in[i] < (char)0x80)
                out[i] = (byte)in[i];
            else
            {
                // convert other part using lookup table:
                int j = 0x80;
                // Linear search of the upper half; the first matching byte wins. Zero slots never
                // match, because char 0 takes the ASCII branch.
                for (; j < 256; j++)
                {
                    if (cp1250Table[j] == in[i])
                    {
                        out[i] = (byte)j;
                        break;
                    }
                }
                if (j == 256)
                {
                    // no matching point in the table - put question mark:
                    out[i] = '?';
                }
            }
        }
        if (addTermination)
        {
            out[in.length] = 0;
        }
        return out;
    }

    /**
     * Unescapes unicode and backslashes
     * @param s Input string
     * @return Output string
     */
    public static String unescapeUnicode(String s)
    {
        if (s == null)
            return null;

        //convert unicode:
        if (unicodeEscapes == null)
        {
            unicodeEscapes = new Hashtable(18);
            unicodeEscapes.put("0105", "\u0105"); //a z ogonkiem
            unicodeEscapes.put("0107", "\u0107"); //c z kreseczka
            unicodeEscapes.put("0119", "\u0119"); //e z ogonkiem
            unicodeEscapes.put("0142", "\u0142"); //l przekreslone
            unicodeEscapes.put("0144", "\u0144"); //n z kreseczka
            unicodeEscapes.put("00f3", "\u00f3"); //o z kreseczka
            unicodeEscapes.put("015b", "\u015b"); //s z kreseczka
            unicodeEscapes.put("017a", "\u017a"); //z z kreseczka
            unicodeEscapes.put("017c", "\u017c"); //z kropka

            unicodeEscapes.put("0104", "\u0104");
            unicodeEscapes.put("0106", "\u0106");
            unicodeEscapes.put("0118", "\u0118");//E z ogonkiem
            unicodeEscapes.put("0141", "\u0141");//L przekreslone
            unicodeEscapes.put("0143", "\u0143");//N z kreseczka
            unicodeEscapes.put("00d3", "\u00d3");
            unicodeEscapes.put("015a", "\u015a");
            unicodeEscapes.put("0179", "\u0179");
            unicodeEscapes.put("017b", "\u017b");
        }
        try
        {
            String out = "";
            int i = 0;
            int j = 0;
            j = s.indexOf("\\u");
            if (j == -1)
            {
                out = s;
            }
            else
            {
                while ((j != -1) && (j + 6 <= s.length()))
                {
                    out += s.substring(i, j);
                    String temp = null;
                    if ((j != 0) && ((j - 1 < 0) || (s.charAt(j - 1) == '\\')))
                    {
                        // escaped backslash: keep the sequence as text
                        temp = s.substring(j + 1, j + 6);
                    }
                    else
                    {
                        temp = s.substring(j + 2, j + 6);
                        temp = (String)unicodeEscapes.get(temp);
                    }

                    // A code not in the table drops all six chars.
                    if (temp != null)
                        out += temp;

                    j = j + 6;
                    i = j;

                    j = s.indexOf("\\u", i);
                }
                out += s.substring(i);
            }

            // Runs after escape replacement, so backslashes are stripped last.
            out = unescapeBackslashes(out);

            return out;
        }
        catch (Exception e)
        {
            // Any exception makes the whole result null.
            return null;
        }
    }

    /**
     * Removes each backslash. The search restarts one past the removed one, so a doubled backslash
     * leaves one: a\\b becomes a\b. A null s throws.
     */
    public static String unescapeBackslashes(String s)
    {
        int j = 0;
        int i = 0;
        j = s.indexOf('\\');
        if (j == -1)
            return s;

        String out = "";
        while ((j != -1) && (i + 2 <= s.length()))
        {
            out += s.substring(i, j);
            i = j + 1;
            j = s.indexOf('\\', i + 1);
        }
        out += s.substring(i);
        return out;
    }

    /**
     * Formats date and time in YYYY.MM.DD HH:MM:SS format
     * @param timeInMS Time in milliseconds
     * @return Formatted time
     */
    public static String formatDateTime(long timeInMS)
    {
        String out = null;
        // February is 28 here; leap days are handled in the year loop.
        int[] monthNumDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        int year = 1970;
        int month = 1;
        int day = 0;
        int hou = 0;
        int min = 0;
        int sec = 0;
        int secsInDay = (24 * 3600);
        long x = timeInMS / 1000;

        // a leap year's extra day is taken off here, once its February is over
        while (x >= secsInDay * 365)
        {
            x -= (secsInDay * 365);
            year += 1;
            if (isLeapYear(year))
            {
                // 60 days is January's 31 plus a leap February's 29.
                if (x >= secsInDay * (30 + 30))
                {
                    x -= secsInDay;
                }
            }
        }
        if (x >= secsInDay * monthNumDays[0])
        {
            x -= secsInDay * monthNumDays[0];
            month++;
        }
        // February is subtracted only once January has been passed.
        if (month == 2 && x >= secsInDay * monthNumDays[1])
        {
            x -= secsInDay * monthNumDays[1];
            month++;
        }
        for (int ll = 2; x >= secsInDay * monthNumDays[ll]; ll++)
        {
            x -= secsInDay * monthNumDays[ll];
            month++;
        }
        // Day of month is 1-based.
        day = 1 + (int)(x / secsInDay);
        x = x % secsInDay;
        hou = (int)(x / 3600);
        x = x % 3600;
        min = (int)(x / 60);
        x = x % 60;
        sec = (int)x;
        out = null;

        String monthAddition = "";
        String dayAddition = "";
        String hourAddition = "";
        String minuteAddition = "";
        String secondAddition = "";

        // Zero padding keeps the fields at fixed width, which formatDate and formatTime rely on.
        // For example 0 ms gives "1970.01.01 00:00:00". No time zone is applied.
        if (month < 10) monthAddition = "0";
        if (day < 10) dayAddition = "0";
        if (hou < 10) hourAddition = "0";
        if (min < 10) minuteAddition = "0";
        if (sec < 10) secondAddition = "0";

        try
        {
            out = year +
                    "." + monthAddition + month +
                    "." + dayAddition + day +
                    " " + hourAddition + hou +
                    ":" + minuteAddition + min +
                    ":" + secondAddition + sec;
        }
        catch (Exception e)
        {
        }
        return out;
    }

    /**
     * Checks leap year
     * @param year Year to check
     * @return True if this year is leap
     */
    private static boolean isLeapYear(int year)
    {
        // Gregorian rule: 2000 is a leap year, 1900 is not.
        if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))
            return true;
        return false;
    }

    /**
     * Formats date in YYYY.MM.DD format
     * @param timeInMS Time in milliseconds
     * @return Formatted date
     */
    public static String formatDate(long timeInMS)
    {
        String str = formatDateTime(timeInMS);
        // The first 10 chars are "YYYY.MM.DD" for four-digit years.
        return str.substring(0, 10);
    }

    /**
     * Formats time in HH:MM:SS format
     * @param timeInMS Time in milliseconds
     * @return Formatted time
     */
    public static String formatTime(long timeInMS)
    {
        String str = formatDateTime(timeInMS);
        // Skips the space at index 10.
        return str.substring(11, str.length());
    }

    /**
     * Extracts <b>attribName</b> parameter value from <b>element</b> parameter value
     * Example for element = "C=50 D=55" and attribName = "C" method
     * would return "50"
     * @param element Element to to parse
     * @param attribName Attribute to find
     * @return Attribute value, or null if it cannot be extracted
     */
    public static String extractAttribute(String element, String attribName)
    {
        String attribValue = null;
        try
        {
            int startPos = 0;

            String ab = null;

            // The first occurrence of name= wins, even when it sits inside a longer name.
            startPos = element.indexOf(attribName + "=");
            if (startPos == -1)
                return null;
            ab = element.substring(startPos + attribName.length(), element.length());

            // A quoted value runs to the next quote and may contain spaces. Without a closing
            // quote, substring throws and the result is null.
            if (ab.startsWith("=\""))
            {
                ab = ab.substring(2, ab.indexOf("\"", 2) + 1 - 1);
            }
            else
            {
                // An unquoted value runs from after '=' to the next space or the end.
                int end = ab.indexOf(" ");
                ab = ab.substring(1, end == -1 ? ab.length() : end);
            }
            attribValue = ab;
        }
        catch (Exception exc)
        {
        }

        return attribValue;
    }

    public static int toUnsigned(byte signedByte)
    {
        // Same as signedByte & 0xFF: -1 gives 255.
        return (0x7F & signedByte) + (0x80 & signedByte);
    }
}
