/*
 * Mutable holder for one dialog entry: speaker name, text, optional head image and two counters.
 */
import javax.microedition.lcdui.Image;

public class Dialog {
	
	String name = "";
	String text = "";
	String head = "";	// 说话人的头像, "" 时不画
	Image headImage;
	
	int count;
	int index;
}
