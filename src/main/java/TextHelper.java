/**
 * Static helpers that each create a new HeroData and return its hero name, buff text or head path
 * for an id.
 */
public class TextHelper {
    static String getNameText(int id) {
        return new HeroData().getHeroName(id);
    }

    static String getDescriptionText(int id) {
        return new HeroData().getBuffText(id);
    }

    static String getHeadPath(int id) {
        return new HeroData().getHeadPath(id);
    }
}
