/**
 * Extends the id entry with a display label, an image path, a BattleState target, two flags and an
 * int value. Each constructor fills a different subset, and unset fields keep their defaults:
 * empty strings, a null target, turnToHero true and blackScreen false. setTarget stores a Mover as
 * the target.
 */
public class NamedAction extends BaseEntry {

        String label = ( "" );
	String imagePath = ( "" );

	 BattleState target = null;

	 boolean turnToHero = true;
	boolean blackScreen = false;

	int value;

        NamedAction( int id, int value, String text ) {
		super( id );
            this.label = text;

		this.value = value;
	}

        NamedAction( int id, String text, BattleState target ) {
		super( id );
            this.label = text;
		this.target = target;
	}

	NamedAction( int id, String text, String imagePath, int value ) {
            super( id );
            this.label = text;
	    this.imagePath = imagePath;
		this.value = value;
	}

	void setTarget( Mover mover ) {
		this.target = mover;
	}

}
