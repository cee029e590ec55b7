import ij.Menus;
import ij.text.TextWindow;

/*
 * Displays the SpotTracker help text file in a text window.
 */

public class HelpJava1 {

	public HelpJava1() {
		// The plugins path is joined with no separator after it, so it must end in one.
		String path = Menus.getPlugInsPath() + "SpotTracker"
						+ System.getProperty("file.separator")
						+ "help.txt";
		TextWindow tw = new TextWindow(path, 450, 400);
		tw.setTitle("Help");
	}

}
