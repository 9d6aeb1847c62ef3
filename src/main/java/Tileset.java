/*
 * Tileset record; MapParser sets kind and imagePath but leaves image unset.
 */
import javax.microedition.lcdui.Image;

public final class Tileset {
    public byte kind;
    public String imagePath;
    public Image image;
}
