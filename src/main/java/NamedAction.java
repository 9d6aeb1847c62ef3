public class NamedAction extends BaseEntry {

        String label = ( "" );
	String text = ( "" );

	 BattleState listener = null;

	 boolean visible = true;
	boolean pressed = false;

	int value;

        NamedAction( int param, int value, String text ) {
		super( param );
            this.label = text;

		this.value = value;
	}

        NamedAction( int param, String text, BattleState h ) {
		super( param );
            this.label = text;
		this.listener = h;
	}

	NamedAction( int param, String text, String text2, int value ) {
            super( param );
            this.label = text;
	    this.text = text2;
		this.value = value;
	}

	void setListener( Mover mover ) {
		this.listener = mover;
	}

}
