import javax.microedition.lcdui.Font;

/**
 * A row of a form: its text, one line per '\n'.
 */
final class Item {
    final Style style = new Style();
    boolean enabled = true;
    final Form form;
    /** Choosing it opens form action (33 and up), or posts event action to Form.listener; -1 nothing. */
    int action = -1;
    String[] lines;

    Item(String text, int colour, Form form) {
        this.form = form;
        setText(text, colour);
    }

    void setText(String text, int colour) {
        lines = Resources.split(text, '\n');
        style.color = colour;
        style.width = 0;
        for (int i = 0; i < lines.length; ++i) {
            style.width = Math.max(style.width, Font.getDefaultFont().stringWidth(lines[i]));
        }
    }

    int getHeight() {
        return lines.length * Font.getDefaultFont().getHeight();
    }
}
