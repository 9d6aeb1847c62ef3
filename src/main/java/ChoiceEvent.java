/**
 * A choice event holding the question text, the answer labels and, index for index, the
 * event-block ids to jump to. GameScreen wraps the question, moves menuCursor over options and, on
 * confirm, calls gotoBlock(blockIds[menuCursor]).
 */
public class ChoiceEvent extends BaseEntry{
	String question = "";
	String[] options = null;
	int[] blockIds;
	
	BattleState target;
	
	ChoiceEvent(int id, String question, String[] options, BattleState target, int[] blockIds)
	{
		super(id);
		this.question = question;
		this.options = options;
		this.target = target;
		this.blockIds = blockIds;
	}

}
