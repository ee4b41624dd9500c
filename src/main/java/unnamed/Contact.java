/*
 * Holds one roster entry: its identity, nickname, groups, status, a bit field of flags and a link
 * to its conversation Cell. serialize writes the entry as a semicolon-separated line, and the
 * String constructor reads the same shape back through Tokenizer, with a separate short form for
 * blocked entries. compare gives the sort order: flag 4 entries first, then by status group, then
 * by folded nickname.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Contact information object
 */
public final class Contact {
    public String nickname;
    public String description;
    public Vector groups = null;
    public long sortOrder;

    /**
     * Gadu-Gadu user type (3 - regular entry, 4 - blocked, serialized as a uin-only entry)
     */
    public byte userType = 0;
    public Image avatar = null;
    public int uin;
    public int altNumber;
    public byte status;
    public Cell messages = null;

    public int flags = 0;

    /**
     * True when any bit of f is set, so a mask such as 448 matches if one of its bits is on.
     */
    public final boolean hasFlag(int f) {
        if ((flags & f) > 0) return true;
        return false;
    }

    public final void setFlag(int f) {
        flags |= f;
    }

    /**
     * The mask also clears bit 31 whatever f is: for flags 0x80000001, clearFlag(1) leaves 0.
     */
    public final void clearFlag(int f) {
        flags &= 0x7fffffff ^ f;
    }


    /**
     * h selects userType 4 instead of 3. description stays null here, unlike in the no-argument
     * constructor.
     */
    public Contact(int u, String n, boolean h) {
        uin = u;
        nickname = n;
        this.userType = 3;
        if (h) this.userType = 4;
        this.status = 0x01;
        this.avatar = null;
        this.flags = 0;
        this.messages = null;
    }

    public Contact() {
        this.description = "";
        this.nickname = "";
        this.uin = -1;
        this.status = 0x01;
        this.messages = null;
        this.avatar = null;
        flags = 0;
    }


    /**
     * Returns null for a negative uin unless flag 8 is set. For nickname Ann, uin 123 and groups A
     * and B, the result is ;;;Ann;;A;B;123;;0;;0;;0;. With no groups, the group part is a single
     * ;, giving ;;;Ann;;;123;;0;;0;;0;. A userType 4 entry gives i;;;;;;123.
     */
    public final String serialize() {
        if (uin <= -1 && !hasFlag(8)) return null;
        try {
            String sc = ";";
            String g = null;
            g = "";
            if (groups == null || groups.size() < 1) // no group membership
            {
                g = sc;
            } else {
                for (int i = 0; i < groups.size(); i++) g = g + (String) groups.elementAt(i) + ";";
            }
            if (this.userType != 4) {
                return sc + sc + sc + this.nickname + sc + sc + g + String.valueOf(this.uin)
                        + sc + sc + "0" + sc
                        + sc + "0" + sc
                        + sc + "0" + sc
                        ;
            }
            return "i" + ";" + ";" + ";" + ";" + ";" + ";" + String.valueOf(this.uin);
        } catch (Exception e) {
        }
        return null;
    }

    public final void addGroup(String g) {
        if (g == null) return;
        if (g.length() < 1) return;
        if (this.groups == null) this.groups = new Vector(1);
        if (!this.groups.contains(g)) this.groups.addElement(g);
    }

    public static int compare(Contact a, Contact b) {
        boolean ah, bh;
        // Entries with flag 4 come before all others and are ordered among themselves by ascending
        // sortOrder.
        if (a.hasFlag(4) || b.hasFlag(4)) {
            if (b.hasFlag(4) && a.hasFlag(4)) {
                if (a.sortOrder < b.sortOrder) return -1;
                if (a.sortOrder > b.sortOrder) return 1;
                return 0;
            }
            if (a.hasFlag(4)) return -1;
            else return 1;
        }
        // ah and bh are false for status 2, 3, 4 or 5. An entry whose flag is true gets -1 against
        // one whose flag is false.
        ah = true;
        if (a.status == 2 || a.status == 4 || a.status == 3 || a.status == 5) ah = false;
        bh = true;
        if (b.status == 2 || b.status == 4 || b.status == 3 || b.status == 5) bh = false;
        if ((ah ? 1 : 0) > (bh ? 1 : 0)) return -1;
        if ((ah ? 1 : 0) < (bh ? 1 : 0)) return 1;
        // This value remains only if compareNames throws a NullPointerException.
        int result = ah ? 1 : 0;
        try {
            result = compareNames(a.nickname, b.nickname);
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Compares character by character through TextUtil.asciiFoldTable. It returns 1 when a's
     * folded character is lower and -1 when it is higher, so ab against ac gives 1. A name that is
     * a prefix of the other also gives 1. Null or empty names, or a character outside the table,
     * give 0.
     */
    private static int compareNames(String an, String bn) {
        if (an == null || bn == null) return 0;
        int al = an.length();
        int bl = bn.length();
        if (al < 1 || bl < 1) return 0;
        char ac, bc;
        for (int i = 0; i < al && i < bl; i++) {
            try {
                ac = TextUtil.asciiFoldTable[an.charAt(i)];
                bc = TextUtil.asciiFoldTable[bn.charAt(i)];
            } catch (Exception e) {
                return 0;
            }
            if (ac < bc) return 1;
            if (ac > bc) return -1;
        }
        if (al < bl) return 1;
        if (al > bl) return -1;
        return 0;
    }


    // contact constructor from a serialized string
    public Contact(String s) {
        if (s == null) return;
        if (s.length() <= 0) return;
        parse(s);
    }

    private void parse(String s) {
        String t = null;
        this.userType = 3;
        // Blocked form: everything after the prefix becomes both the nickname and the uin. If that
        // text is not a number, uin stays 0.
        if (s.startsWith("i;;;;;;")) {
            this.userType = 4;
            try {
                this.nickname = s.substring("i;;;;;;".length(), s.length());
                this.uin = Integer.parseInt(this.nickname);
            } catch (Exception e) {
            }
            return;
        }
        // Tracing ;;;Ann;;A;B;123;;0;;0;;0;: positioning at the first ; and two skips reach index
        // 2, the next token is Ann, a skip passes the following ;, A is added as a group, and B
        // becomes t.
        Tokenizer tk = new Tokenizer(s);
        try {
            tk.setPosition(s.indexOf(";", 0));
        } catch (Exception e) {
        }
        try {
            tk.skipToken();
        }
        catch (Exception e) {
        }
        try {
            tk.skipToken();
        }
        catch (Exception e) {
        }
        try {
            this.nickname = tk.nextToken();
        }
        catch (Exception e) {
        }
        try {
            tk.skipToken();
        }
        catch (Exception e) {
        }
        try {
            t = tk.nextToken();
            addGroup(t);
        }
        catch (Exception e) {
        }
        try {
            t = tk.nextToken();
        }
        catch (Exception e) {
        }

        if (t != null) {
            // A single comma-separated token such as A,B holds all the groups. They are split, and
            // the token after it becomes t.
            if (t.indexOf(',') != -1) {
                Tokenizer groupTokens = new Tokenizer(t);
                String g = null;
                while ((g = groupTokens.nextField(',')) != null) {
                    addGroup(g);
                }
                t = tk.nextToken();
            }
        }
        boolean uinFound = false;
        // Non-numeric tokens before the uin are groups. In the trace, parsing B fails, so B is
        // added and 123 is read next as the uin.
        while (!uinFound && t != null) {
            try {
                this.uin = Integer.parseInt(t);
                uinFound = true;
            }
            catch (Exception e) {
                this.addGroup(t);
                this.uin = -1;
            }
            t = tk.nextToken();
        }
        // An entry without a uin or nickname becomes uin -1 with nickname invalid, which serialize
        // then refuses to write unless flag 8 is set.
        if (this.uin == -1 || this.nickname == null) {
            this.uin = -1;
            this.nickname = "invalid";
        }
        this.avatar = null;
    }
}
