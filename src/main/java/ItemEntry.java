public class ItemEntry {
    int slot = -1;
    String name;
    Animation sequence;
}
