import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu built from the menus resource (20): form id's line holds its title text, its back action
 * and a text and an action per item (see Item.action). Up and down move over enabled items, fire or
 * the left soft key chooses, the right soft key takes the back action.
 */
final class Form extends Screen {
    static GameMidlet listener;
    /** The form's number less 33: the menuType that GameMidlet.buildMenu gets. */
    int id;
    int selectedIndex;
    int scrollY;
    private String title;
    private int titleColour = -1;
    private boolean border = true;
    private int back;
    private final Vector items = new Vector();
    /** 7 title padding, 11 gap under the title, 13 height of the rows' area, 14 row gap. */
    private final int[] properties = new int[15];

    static Form create(int id) {
        Resources.load(20);
        String[] fields = Resources.split((String) ((Hashtable) Resources.getData(20)).get(new Integer(id)), ' ');
        Form form = new Form();
        form.id = id - 33;
        int titleId = Integer.parseInt(fields[0]);
        form.title = titleId == -1 ? "" : Resources.getText(titleId);
        form.back = Integer.parseInt(fields[1]);
        for (int i = 2; i < fields.length; i += 2) {
            Item item = new Item(Resources.getText(Integer.parseInt(fields[i])), -1, form);
            item.action = Integer.parseInt(fields[i + 1]);
            form.addItem(item);
        }
        GameMidlet.buildMenu(form, form.id);
        return form;
    }

    Item getItem(int index) {
        return (Item) items.elementAt(index);
    }

    int size() {
        return items.size();
    }

    void addItem(Item item) {
        items.addElement(item);
    }

    void insertItem(Item item, int index) {
        items.insertElementAt(item, index);
    }

    void removeItem(int index) {
        items.removeElementAt(index);
    }

    /** Gives item index the text followed by text textId, a colour, and whether it is enabled. */
    void replaceItem(int index, String text, int textId, int colour, boolean enabled) {
        Item item = getItem(index);
        item.setText(text + Resources.getText(textId), colour);
        item.enabled = enabled;
    }

    void setTitle(String text, int colour) {
        title = text;
        titleColour = colour;
    }

    void setBorder(boolean value) {
        border = value;
    }

    int getTitleHeight() {
        return Font.getDefaultFont().getHeight() + 2 * properties[7];
    }

    void setProperty(int key, int value) {
        properties[key] = value;
    }

    int getProperty(int key) {
        return properties[key];
    }

    /** Selects item index and scrolls it into view. */
    void setSelected(int index) {
        selectedIndex = index;
        int top = rowsHeight(index);
        int bottom = rowsHeight(index + 1);
        scrollY = Math.max(Math.min(scrollY, top), bottom - getViewHeight());
    }

    Item getSelectedItem() {
        return getItem(selectedIndex);
    }

    int getContentHeight() {
        return rowsHeight(size());
    }

    /** The height of the first count rows, each with its gap. */
    private int rowsHeight(int count) {
        int height = 0;
        for (int i = 0; i < count; ++i) {
            height += getItem(i).getHeight() + properties[14];
        }
        return height;
    }

    int getViewHeight() {
        return Math.min(getContentHeight(), properties[13]);
    }

    void keyPressed(int key, int action) {
        if (key == -7) {
            choose(back, this);
        } else if (key == -6 || action == Canvas.FIRE) {
            if (getSelectedItem().enabled) {
                choose(getSelectedItem().action, getSelectedItem());
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            int step = action == Canvas.UP ? -1 : 1;
            for (int i = selectedIndex + step; i >= 0 && i < size(); i += step) {
                if (getItem(i).enabled) {
                    setSelected(i);
                    return;
                }
            }
        }
    }

    private void choose(int action, Object data) {
        if (action >= 33) {
            Display.setScreen(create(action), true);
        } else if (action >= 0) {
            listener.handleEvent(action, data);
        }
    }

    void paint(Graphics g) {
        GameState.fillBackground(0, 0, 240, 320, g);
        GameMidlet.paintMenu(g, this, properties[13]);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(titleColour == -1 ? 0xFFFFFF : titleColour);
        g.drawString(title, 120, properties[7], Graphics.TOP | Graphics.HCENTER);
        int top = getTitleHeight() + properties[11];
        g.setClip(0, top, 240, properties[13]);
        int y = top - scrollY + (properties[13] - getViewHeight() >> 1);
        for (int i = 0; i < size(); ++i) {
            Item item = getItem(i);
            g.setColor(!item.enabled ? 0x808080 : item.style.color == -1 ? 0xFFFFFF : item.style.color);
            for (int line = 0; line < item.lines.length; ++line) {
                g.drawString(item.lines[line], 120, y + line * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            y += item.getHeight() + properties[14];
        }
        g.setClip(0, 0, 240, 320);
        if (border) {
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, 239, 319);
        }
    }
}
