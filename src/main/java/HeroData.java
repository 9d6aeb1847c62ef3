/**
 * Maps a hero slot index from 0 to 6 onto three matching lookups: a portrait resource path under
 * /head/, a party-wide buff description, and a display name. All three switches share the same
 * index, so slot n's portrait, buff and name belong together. Any index outside 0–6 returns an
 * empty string instead of null.
 */
public class HeroData {

    // 获取头像位置
    String getHeadPath(int index) {
        // Stays empty when no case matches, so callers get "" for an out-of-range index.
        String path = "";
        switch (index) {
            case 0:
                path = "/head/yun.png";
                break;
            case 1:
                path = "/head/yuli.png";
                break;
            case 2:
                path = "/head/yi.png";
                break;
            case 3:
                path = "/head/ze.png";
                break;
            case 4:
                path = "/head/guijun.png";
                break;
            case 5:
                path = "/head/mu.png";
                break;
            case 6:
                path = "/head/xu.png";
                break;
        }
        return path;
    }

    // 获取buff描述
    String getBuffText(int index) {
        // Indexes 3 and 4 give a 35% boost and every other slot gives 30%.
        String text = "";
        switch (index) {
            case 0:
                text = "全员防御上升30%!";
                break;
            case 1:
                text = "全员智力上升30%";
                break;
            case 2:
                text = "全员速度上升30%";
                break;
            case 3:
                text = "全员魔法上升35%";
                break;
            case 4:
                text = "全员生命上升35%";
                break;
            case 5:
                text = "全员爆击上升30%";
                break;
            case 6:
                text = "全员力量上升30%";
                break;
        }
        return text;
    }

    // 获取名字
    String getHeroName(int index) {
        // Index n here must stay aligned with index n in getHeadPath and getBuffText. Reordering
        // one switch without the others gives a hero the wrong portrait or buff.
        String text = "";
        switch (index) {
            case 0:
                text = "苍梧云";
                break;
            case 1:
                text = "太叔玉梨";
                break;
            case 2:
                text = "左丘逸";
                break;
            case 3:
                text = "苍梧泽";
                break;
            case 4:
                text = "穆归君";
                break;
            case 5:
                text = "目";
                break;
            case 6:
                text = "第五旭";
                break;
        }
        return text;
    }
}
