public class StatusRecord extends BaseEntry {
    int width, height;
    int health = 0, mana = 0;

    StatusRecord(int id, int width, int height, int health, int mana) {
        super(id);
        this.width = width;
        this.height = height;
        this.health = health;
        this.mana = mana;
    }
}
