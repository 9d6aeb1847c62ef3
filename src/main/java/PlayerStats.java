public class PlayerStats {
    int health;
    int magic;
    int strength;
    int intelligence;
    int agility = 0;
    boolean blocked = false;
    boolean hidden = false;
    BattleUnit equipment;

    public PlayerStats() {
        agility = 0;
        health = 0;
        magic = health;
        blocked = false;
        hidden = blocked;
    }
}
