/**
 * How an item's text is drawn: its colour (-1: the default) and its width in pixels.
 */
final class Style {
    int color;
    int width;
}
