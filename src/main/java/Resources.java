import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Numbered resources shipped in the JAR as /mode/id. A file that is empty or starts with a digit
 * is a pack of UTF-8 "key=value" lines: texts, numbers, or pictures where the value names a PNG
 * file. Any other file (PNG textures, MIDI sounds) is kept as its bytes.
 */
final class Resources {
    private static final Hashtable loaded = new Hashtable();
    private static final Image[] pictures = new Image[2];
    private static Command command = new Command();
    private static int mode;

    static void setCommand(Command value) {
        command = value;
    }

    static void setMode(int value) {
        mode = value;
    }

    static synchronized void load(int id) {
        Integer key = new Integer(id);
        if (loaded.containsKey(key)) {
            return;
        }
        byte[] data = command.read("/" + mode + "/" + id);
        if (data.length > 0 && (data[0] < '0' || data[0] > '9')) {
            loaded.put(key, data);
            return;
        }
        Hashtable pack = new Hashtable();
        String[] lines;
        try {
            lines = split(new String(data, "UTF-8"), '\n');
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < lines.length; ++i) {
            int equals = lines[i].indexOf('=');
            if (equals > 0) {
                String value = lines[i].substring(equals + 1);
                byte[] png = value.endsWith(".png") ? command.read("/" + mode + "/" + value) : null;
                pack.put(Integer.valueOf(lines[i].substring(0, equals)),
                        png == null ? (Object) value : Image.createImage(png, 0, png.length));
            }
        }
        loaded.put(key, pack);
    }

    static synchronized void unload(int id) {
        loaded.remove(new Integer(id));
    }

    /** A pack's Hashtable, a file's bytes, or null when id is not loaded. */
    static Object getData(int id) {
        return loaded.get(new Integer(id));
    }

    private static Object find(int pack, int key) {
        Object table = getData(pack);
        return table instanceof Hashtable ? ((Hashtable) table).get(new Integer(key)) : null;
    }

    /** Text id of the texts (28), or of the language pack (27). */
    static String getText(int id) {
        Object text = find(28, id);
        return (String) (text != null ? text : find(27, id));
    }

    /** Text id with each {i} replaced by values[i]. */
    static String formatText(int id, String[] values) {
        String text = getText(id);
        for (int i = 0; i < values.length; ++i) {
            String mark = "{" + i + "}";
            int at = text.indexOf(mark);
            if (at >= 0) {
                text = text.substring(0, at) + values[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /** Metric index of font 0 or 1 (the font packs 16 and 17), loaded again if play dropped it. */
    static int getMetric(int font, int index) {
        load(16 + font);
        return Integer.parseInt((String) find(16 + font, index));
    }

    /** Draws picture imageId of the loaded packs with its top left at x, y; nothing if none. */
    static void drawImage(int x, int y, int imageId, Graphics g) {
        for (Enumeration packs = loaded.keys(); packs.hasMoreElements();) {
            Object picture = find(((Integer) packs.nextElement()).intValue(), imageId);
            if (picture instanceof Image) {
                g.drawImage((Image) picture, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    /** Makes off-screen picture n once; returns it. */
    static Image prepare(int n) {
        if (pictures[n] == null) {
            pictures[n] = Image.createImage(240, 320);
        }
        return pictures[n];
    }

    static void free(int n) {
        pictures[n] = null;
    }

    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
