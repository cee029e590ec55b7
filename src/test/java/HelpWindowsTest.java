/*
 * Checks the two help windows inside a live ImageJ. The class setup points plugins.dir at the
 * working folder and starts ImageJ once. Each test then opens one window and compares what it
 * shows with the help files shipped under plugins/. The text window is looked up through ImageJ's
 * window list by its title. The HTML window is picked from all AWT frames by its title, and its
 * editor pane is dug out of the component tree and polled until the page has loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImageJ;
import ij.WindowManager;
import ij.text.TextWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JEditorPane;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The help windows inside a running ImageJ whose plugins folder is the project's plugins/.
 */

public class HelpWindowsTest {

	/**
	 * The first name File.list returns for plugins/, taken as the help folder; File.list gives its
	 * names in no set order.
	 */
	private static final String FOLDER = Paths.get("plugins").toFile().list()[0];

	@BeforeClass
	public static void startImageJ() {
		// Set before ImageJ is created, so that its plugins location is the working folder, whose
		// plugins/ holds the help files.
		System.setProperty("plugins.dir", Paths.get("").toAbsolutePath().toString());
		new ImageJ();
	}

	@Test
	public void textHelpShowsTheShippedHelpText() throws Exception {
		new HelpJava1();
		TextWindow window = (TextWindow) WindowManager.getFrame("Help");
		// ISO-8859-1 turns each byte into one char, so any file bytes read without a decoding
		// error; both sides are trimmed to ignore surrounding whitespace.
		String shipped = new String(Files.readAllBytes(Paths.get("plugins", FOLDER, "help.txt")), StandardCharsets.ISO_8859_1);
		assertEquals(shipped.trim(), window.getTextPanel().getText().trim());
		window.close();
	}

	@Test
	public void htmlHelpShowsTheShippedPage() throws Exception {
		new HelpJava2("HTML help", FOLDER, "help.html");
		JEditorPane pane = null;
		for (Frame frame : Frame.getFrames())
			if (frame.isVisible() && "HTML help".equals(frame.getTitle()))
				pane = find(((JFrame) frame).getContentPane());
		// The page loads in the background.
		for (int i = 0; i < 50 && pane.getDocument().getLength() == 0; i++)
			Thread.sleep(100);
		// Up to 50 waits of 100 ms give the page about five seconds; if it is still empty, the
		// contains check fails.
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(text.contains("Data.showColor shows three images as one RGB"));
	}

	/**
	 * Depth-first search that returns the first JEditorPane found; when a child subtree holds one,
	 * that subtree is searched a second time to return it.
	 */
	private static JEditorPane find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JEditorPane) return (JEditorPane) c;
			if (c instanceof Container && find((Container) c) != null) return find((Container) c);
		}
		return null;
	}
}
