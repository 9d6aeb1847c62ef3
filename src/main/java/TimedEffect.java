public class TimedEffect extends BaseEntry {
    int power, cost, duration;
    boolean loop = false;

    TimedEffect(int id, int power, int cost, int duration, boolean loop) {
        super(id);
        this.power = power;
        this.cost = cost;
        this.duration = duration;
        this.loop = loop;
    }
}
