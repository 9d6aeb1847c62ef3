import java.util.Vector;

public class ItemGroup extends BaseEntry {
	Vector members = (Vector) null;
	BattleState listener = (BattleState) null;
	ItemGroup(int index, Vector members, BattleState paramBattleState) {
		super(index);
		this.members = members;
		this.listener = paramBattleState;
	}
}
