public class TextHelper {
    static String getNameText(int id) {
        String text = new HeroData().getHeroName(id);

        return text;
    }

    static String getDescriptionText(int id) {
        String text = new HeroData().getBuffText(id);

        return text;
    }

    static String getTitleText(int id) {
        String text = new HeroData().getHeadPath(id);

        return text;
    }
}
