/**
 * Holder pairing an id, defaulting to -1, with a name and an Animation.
 */
public class ItemEntry {
    int id = -1;
    String name;
    Animation sequence;
}
