public class Dialog {
	
	String name = "";
	String text = "";
	
	int count;
	int index;
}
