/*
 * Stand-in art for the replacement server (stubs/): the skin, the menu icons, the emoticons,
 * the bitmap fonts, the registration token picture, the ad banners and the game pieces.
 * Everything is drawn here with java.awt in flat colours and simple shapes; the fonts are
 * rendered from a system font with the widths and char ranges that Display.addFont reads.
 * Each sheet hands out the rects that the skin and emoticon documents name.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class Art {
    static final String REGIONAL = "\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b";
    static final int FONT_HEIGHT = 14;

    /** A sheet that places parts left to right in rows and remembers where each went. */
    static class Sheet {
        final BufferedImage image;
        final Graphics2D g;
        int x, y, rowHeight;

        Sheet(int w, int h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        /** Reserves a w x h place, fills it with a colour (null leaves it transparent) and returns its rect. */
        int[] place(int w, int h, Color fill) {
            if (x + w > image.getWidth()) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int[] r = {x, y, w, h};
            x += w;
            rowHeight = Math.max(rowHeight, h);
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(r[0], r[1], w, h);
            }
            return r;
        }

        byte[] png() {
            return Art.png(image);
        }
    }

    static String rect(int[] r) {
        return "[" + r[0] + "," + r[1] + "," + r[2] + "," + r[3] + "]";
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static final Color FRAME = new Color(0x3a5a8c);
    static final Color BAR = new Color(0xc8d4e8);
    static final Color SELECT = new Color(0xffd36b);
    static final Color PAPER = new Color(0xf4f6fa);

    /** Nine parts of a border in one colour: corners and edges, then the inside. */
    static String frame(Sheet s, Color edge, Color inside) {
        StringBuilder b = new StringBuilder("{");
        String[] names = {"top_left", "top", "top_right", "right", "bottom_right", "bottom", "bottom_left", "left"};
        for (String n : names) {
            b.append('"').append(n).append("\":").append(rect(s.place(3, 3, edge))).append(',');
        }
        return b.append("\"bg\":").append(rect(s.place(1, 1, inside))).append('}').toString();
    }

    /** A coloured disc, the shape of every status icon. */
    static int[] disc(Sheet s, int size, Color color, boolean info) {
        int[] r = s.place(size, size, null);
        s.g.setColor(color);
        s.g.fillOval(r[0] + 1, r[1] + 1, size - 2, size - 2);
        if (info) {
            s.g.setColor(Color.WHITE);
            s.g.fillRect(r[0] + size / 2 - 1, r[1] + 3, 2, size - 6);
        }
        return r;
    }

    /** The skin document (getskin.php) and its sheet; the fonts come last, as the loader wants. */
    static Map<String, byte[]> files = new LinkedHashMap<>();

    static synchronized String skin(int id) {
        Sheet s = new Sheet(128, 128);
        StringBuilder b = new StringBuilder();
        b.append("{\"skin_id\":\"").append(id).append("\",\"skin\":{\"file\":\"skin").append(id).append(".png\",\"line_height\":\"").append(FONT_HEIGHT + 4).append("\",\"border\":\"3\",");
        b.append("\"adv\":{\"height\":\"24\",\"bg\":").append(rect(s.place(1, 1, BAR))).append("},");
        b.append("\"top_menu\":{\"height\":\"").append(FONT_HEIGHT + 6).append("\",\"bg\":").append(rect(s.place(4, FONT_HEIGHT + 6, FRAME))).append("},");
        b.append("\"bottom_menu\":{\"height\":\"").append(FONT_HEIGHT + 6).append("\",\"bg\":").append(rect(s.place(4, FONT_HEIGHT + 6, BAR))).append("},");
        b.append("\"tab\":{\"width\":\"48\",\"height\":\"").append(FONT_HEIGHT + 4).append("\",\"normal\":").append(rect(s.place(4, FONT_HEIGHT + 4, BAR)));
        b.append(",\"focus\":").append(rect(s.place(4, FONT_HEIGHT + 4, SELECT))).append(",\"bg\":").append(rect(s.place(4, FONT_HEIGHT + 4, PAPER)));
        int[] left = s.place(5, 9, null);
        int[] right = s.place(5, 9, null);
        s.g.setColor(FRAME);
        s.g.fillPolygon(new int[]{left[0] + 4, left[0], left[0] + 4}, new int[]{left[1], left[1] + 4, left[1] + 8}, 3);
        s.g.fillPolygon(new int[]{right[0], right[0] + 4, right[0]}, new int[]{right[1], right[1] + 4, right[1] + 8}, 3);
        b.append(",\"left_arrow\":").append(rect(left)).append(",\"right_arrow\":").append(rect(right)).append("},");
        b.append("\"list\":{\"type\":\"tile\",\"height\":\"4\",\"bg\":").append(rect(s.place(4, 4, PAPER)));
        b.append(",\"bg_color\":\"f4f6fa\",\"semi_transparent\":\"c8d4e8\",\"bar\":").append(rect(s.place(4, 1, new Color(0xd8dce4)))).append("},");
        b.append("\"horisontal_scroll\":{\"scroll\":").append(rect(s.place(4, 4, FRAME))).append(",\"bg\":").append(rect(s.place(4, 4, BAR))).append(",\"border\":").append(rect(s.place(2, 4, FRAME))).append("},");
        b.append("\"vertical_scroll\":{\"scroll\":").append(rect(s.place(4, 4, FRAME))).append(",\"bg\":").append(rect(s.place(4, 4, BAR))).append(",\"border\":").append(rect(s.place(4, 2, FRAME))).append("},");
        b.append("\"select\":").append(frame(s, new Color(0xe0a020), SELECT)).append(',');
        b.append("\"window\":").append(frame(s, FRAME, PAPER)).append(',');
        int[] field = s.place(4, FONT_HEIGHT + 4, Color.WHITE);
        s.g.setColor(FRAME);
        s.g.drawLine(field[0], field[1], field[0] + 3, field[1]);
        s.g.drawLine(field[0], field[1] + field[3] - 1, field[0] + 3, field[1] + field[3] - 1);
        int[] fieldRight = s.place(3, FONT_HEIGHT + 4, FRAME);
        int[] fieldLeft = s.place(3, FONT_HEIGHT + 4, FRAME);
        b.append("\"edit\":{\"edit\":").append(rect(field)).append(",\"right\":").append(rect(fieldRight)).append(",\"left\":").append(rect(fieldLeft)).append("},");
        int[] unchecked = s.place(12, 12, null);
        int[] checked = s.place(12, 12, null);
        for (int[] box : new int[][]{unchecked, checked}) {
            s.g.setColor(Color.WHITE);
            s.g.fillRect(box[0], box[1], 11, 11);
            s.g.setColor(FRAME);
            s.g.drawRect(box[0], box[1], 11, 11);
        }
        s.g.setStroke(new BasicStroke(2));
        s.g.drawLine(checked[0] + 2, checked[1] + 6, checked[0] + 5, checked[1] + 9);
        s.g.drawLine(checked[0] + 5, checked[1] + 9, checked[0] + 10, checked[1] + 2);
        b.append("\"check_box\":{\"unchecked\":").append(rect(unchecked)).append(",\"checked\":").append(rect(checked)).append("},");
        b.append("\"progress_bar\":{\"left\":").append(rect(s.place(2, 10, FRAME))).append(",\"progress\":").append(rect(s.place(4, 10, new Color(0x4caf50))));
        b.append(",\"bg\":").append(rect(s.place(4, 10, BAR))).append(",\"right\":").append(rect(s.place(2, 10, FRAME))).append("},");
        Color green = new Color(0x2e9e3e), orange = new Color(0xe08a00), grey = new Color(0x9aa0aa), red = new Color(0xc83232);
        b.append("\"icons\":{");
        Object[][] icons = {{"avail", green, false}, {"avail_info", green, true}, {"busy", orange, false}, {"busy_info", orange, true},
                {"invis", grey, false}, {"invis_info", grey, true}, {"notavail", red, false}, {"notavail_info", red, true},
                {"msg", new Color(0x2060d0), true}, {"blip", new Color(0x30a0e0), false}, {"dial", new Color(0x208060), false},
                {"phone", new Color(0x606060), false}, {"tel", new Color(0x208060), true}};
        for (int i = 0; i < icons.length; i++) {
            b.append(i > 0 ? "," : "").append('"').append(icons[i][0]).append("\":").append(rect(disc(s, 12, (Color) icons[i][1], (Boolean) icons[i][2])));
        }
        b.append("}},");
        files.put("skin" + id + ".png", s.png());

        Sheet m = new Sheet(24 * 8, 24 * 3);
        m.g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        String[] menu = {"chat", "dial", "add", "remove", "ban", "user_info", "edit", "import_export", "archive", "info", "config",
                "help", "stats", "find", "close", "extras", "blip", "games", "mg", "block", "min", "recommend"};
        b.append("\"menu_icons\":{\"file\":\"menu").append(id).append(".png\"");
        for (int i = 0; i < menu.length; i++) {
            int[] r = m.place(24, 24, null);
            m.g.setColor(Color.getHSBColor(i / 22f, 0.55f, 0.8f));
            m.g.fillRoundRect(r[0] + 1, r[1] + 1, 22, 22, 8, 8);
            m.g.setColor(Color.WHITE);
            String letter = menu[i].substring(0, 1).toUpperCase();
            FontMetrics fm = m.g.getFontMetrics();
            m.g.drawString(letter, r[0] + 12 - fm.stringWidth(letter) / 2, r[1] + 17);
            b.append(",\"").append(menu[i]).append("\":").append(rect(r));
        }
        b.append("},");
        files.put("menu" + id + ".png", m.png());
        b.append(font(0, Font.PLAIN)).append(',').append(font(1, Font.BOLD)).append('}');
        return b.toString();
    }

    /** A one-row strip of glyphs for chars 32..126 and the Polish letters, and its font object. */
    static String font(int index, int style) {
        Font f = new Font(Font.SANS_SERIF, style, FONT_HEIGHT - 2);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            chars.append(c);
        }
        chars.append(REGIONAL);
        int[] widths = new int[chars.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = fm.charWidth(chars.charAt(i)) + 1;
            total += widths[i];
        }
        BufferedImage strip = new BufferedImage(total, FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(new Color(0x101828));
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            g.drawString(String.valueOf(chars.charAt(i)), x, fm.getAscent() + (FONT_HEIGHT - fm.getHeight()) / 2);
            x += widths[i];
        }
        files.put("font" + index + ".png", png(strip));
        StringBuilder w = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            w.append(i > 0 ? "," : "").append(widths[i]);
        }
        return "\"font\":{\"file\":\"font" + index + ".png\",\"height\":\"" + FONT_HEIGHT + "\",\"ranges\":[32,127],\"regional_chars\":\"" + REGIONAL + "\",\"widths\":[" + w + "]}";
    }

    /** The emoticon document (emots.php) and its sheet: tag values are quoted "[x,y,w,h,frames]". */
    static synchronized String emots(int id) {
        String[] tags = {":)", ";)", ":(", ":D", "<3"};
        int[] frames = {1, 1, 1, 3, 1};
        Sheet s = new Sheet(15 * 8, 15);
        StringBuilder b = new StringBuilder("{\"emots_id\":\"" + id + "\",\"file\":\"emots" + id + ".png\",\"tags\":{");
        for (int i = 0; i < tags.length; i++) {
            int[] first = null;
            for (int f = 0; f < frames[i]; f++) {
                int[] r = s.place(15, 15, null);
                if (first == null) {
                    first = r;
                }
                s.g.setColor(i == 4 ? new Color(0xe02040) : new Color(0xffcc00));
                s.g.fillOval(r[0] + 1, r[1] + 1, 13, 13);
                s.g.setColor(Color.BLACK);
                s.g.fillRect(r[0] + 4, r[1] + 4, 2, 2);
                s.g.fillRect(r[0] + (i == 1 ? 8 : 9), r[1] + 4, i == 1 ? 3 : 2, i == 1 ? 1 : 2);
                int mouth = i == 2 ? 180 : 0;
                s.g.drawArc(r[0] + 4, r[1] + (i == 2 ? 9 : 5) - f, 7, 5 + f, mouth, -180);
            }
            b.append(i > 0 ? "," : "").append('"').append(tags[i]).append("\":\"[").append(first[0]).append(',').append(first[1]).append(",15,15,").append(frames[i]).append("]\"");
        }
        files.put("emots" + id + ".png", s.png());
        return b.append("}}").toString();
    }

    /** A picture showing the given code, as the registration token. */
    static byte[] token(String code) {
        BufferedImage image = new BufferedImage(60, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 24);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(code, 4, 17);
        return png(image);
    }

    /** A plain picture with a caption, for ads and game pieces. */
    static byte[] label(String text, int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, h / 2)));
        g.drawString(text, 2, h * 3 / 4);
        return png(image);
    }
}
