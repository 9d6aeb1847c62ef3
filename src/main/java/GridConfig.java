// 技能效果的放置配置: "ani&count&interval&T|F&placement"
public class GridConfig {
	GameScreen owner;
	int count;
	int interval;
	boolean mirrored;
	String placement = "";
	Animation animation = null;

	public GridConfig(GameScreen owner) {
		this.owner = owner;
	}

	/**
	 * Reads '&'-separated fields in fixed order: animation, count, interval, mirror flag, then all
	 * remaining text as placement; with fewer than four '&', indexOf returns -1 and substring
	 * throws.
	 */
	void parse(String s) {
		int b = 0;
		int e = s.indexOf("&", b);
		animation = new Animation(s.substring(b, e));
		b = e + 1;
		e = s.indexOf("&", b);
		count = Integer.parseInt(s.substring(b, e));
		b = e + 1;
		e = s.indexOf("&", b);
		interval = Integer.parseInt(s.substring(b, e));
		b = e + 1;
		e = s.indexOf("&", b);
		// Only an exact "T" sets true; any other text gives false.
		mirrored = s.substring(b, e).equals("T");
		b = e + 1;
		placement = s.substring(b, s.length());
	}

	void release() {
		Animation.release(animation);
		animation = null;
	}
}
