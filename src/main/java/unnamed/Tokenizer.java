/*
 * Splits a string into fields around a delimiter. pos stays on the last delimiter found, so each
 * call starts just after it, and the constructor's pos of -1 makes the first call start at index
 * 0.
 */
package unnamed;

public final class Tokenizer {
    public Tokenizer(String text) {
        source = text;
        pos = -1;
    }

    public final void setPosition(int p) {
        pos = p;
    }

    /**
     * With no further ;, the rest of the string is the token if it is under 100 chars. A longer
     * tail gives null because substring fails.
     */
    public final String nextToken() {
        pos++;
        if (pos >= source.length()) return null;
        String token;
        int start = 0;
        if (pos > 0) {
            start = pos;
        }
        try {
            pos = source.indexOf(";", pos);
        } catch (Exception e) {
            return null;
        }
        if (pos == -1 && source.length() - start < 100) {
            pos = source.length();
        } else {
            if (start == -1) return null;
        }
        try {
            token = source.substring(start, pos);
        } catch (Exception e) {
            return null;
        }
        return token;
    }

    public final void skipToken() {
        pos++;
        if (pos >= source.length()) return;
        try {
            pos = source.indexOf(";", pos);
        } catch (Exception e) {
            return;
        }
    }

    public final String nextUntil(String delimiter) {
        pos++;
        if (pos >= source.length()) return null;
        int start = pos;

        // A call that starts at index 1 is moved back to include index 0.
        if (pos == 1) start--;
        try {
            pos = source.indexOf(delimiter, pos);
        } catch (Exception e) {
        }
        if (start == -1 || pos == -1) return null;
        return source.substring(start, pos);
    }


    public final String nextField(char delimiter) {
        pos++;
        if (pos >= source.length()) return null;
        int start = pos;

        if (pos == 1) start--;
        try {
            pos = source.indexOf(delimiter, pos);
            // Unlike nextUntil, a missing delimiter takes the rest of the string: A,B gives A,
            // then B, then null.
            if (pos == -1) pos = source.length();
        } catch (Exception e) {
        }
        if (start == -1 || pos == -1) return null;
        return source.substring(start, pos);
    }


    private String source;
    private int pos = 0;
}
