public class MenuItem extends BaseEntry{
	String label = "";
	String[] items = null;
	int[] ids;
	
	BattleState action;
	
	MenuItem(int id, String label, String[] items, BattleState action, int[] ids)
	{
		super(id);
		this.label = label;
		this.items = items;
		this.action = action;
		this.ids = ids;
	}

}
