/*
 * Pairs an indexed base entry with a member vector and a battle listener.
 */
import java.util.Vector;

public class ItemGroup extends BaseEntry {
	Vector members = null;
	BattleState listener = null;
	ItemGroup(int index, Vector members, BattleState listener) {
		super(index);
		this.members = members;
		this.listener = listener;
	}
}
