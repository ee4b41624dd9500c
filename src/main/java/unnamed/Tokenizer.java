package unnamed;

public final class Tokenizer {
    public Tokenizer(String px) {
        ss = px;
        pos = -1;
    }

    public final void setPosition(int p) {
        pos = p;
    }

    public final String nextToken() {
        pos++;
        if (pos >= ss.length()) return null;
        String rs;
        int pt = 0;
        if (pos > 0) {
            pt = pos;
        }
        try {
            pos = ss.indexOf(";", pos);
        } catch (Exception e) {
            return null;
        }
        if (pos == -1 && ss.length() - pt < 100) {
            pos = ss.length();
        } else {
            if (pt == -1) return null;
        }
        try {
            rs = ss.substring(pt, pos);
        } catch (Exception e) {
            return null;
        }
        return rs;
    }

    public final void skipToken() {
        pos++;
        if (pos >= ss.length()) return;
        try {
            pos = ss.indexOf(";", pos);
        } catch (Exception e) {
            return;
        }
    }

    public final String nextUntil(String x) {
        pos++;
        if (pos >= ss.length()) return null;
        int st = pos;

        if (pos == 1) st--;
        try {
            pos = ss.indexOf(x, pos);
        } catch (Exception e) {
        }
        if (st == -1 || pos == -1) return null;
        return ss.substring(st, pos);
    }


    public final String nextField(char x) {
        pos++;
        if (pos >= ss.length()) return null;
        int st = pos;

        if (pos == 1) st--;
        try {
            pos = ss.indexOf(x, pos);
            if (pos == -1) pos = ss.length();
        } catch (Exception e) {
        }
        if (st == -1 || pos == -1) return null;
        return ss.substring(st, pos);
    }


    private String ss;
    private int pos = 0;
}
