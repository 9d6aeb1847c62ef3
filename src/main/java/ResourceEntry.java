import javax.microedition.lcdui.Image;

public final class ResourceEntry {
    public byte kind;
    public String text;
    public Image icon;
}
