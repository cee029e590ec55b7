import ij.IJ;
import ij.Menus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/* 
 * Displays an HTML help file from the plugins folder in a Swing frame.
 */

public class HelpJava2 {

	public HelpJava2(String title,String path,String file) {
		JFrame frame = new JFrame(title);
		// Closing disposes of this frame alone, without exiting the JVM.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JEditorPane htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		String inputFile = "file:"+
							Menus.getPlugInsPath()+
							path+System.getProperty("file.separator")+
							file;
		// A missing or unreadable file is reported in an ImageJ error message, and no frame opens.
		try {
			htmlPane.setPage(new URL(inputFile));
			htmlPane.setContentType("text/html; charset=ISO-8859-1");
		} catch (Exception e) {
			IJ.error(title, "Cannot open "+inputFile+"\n"+e);
			return;
		}
		JScrollPane htmlView = new JScrollPane(htmlPane);
		htmlView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		htmlView.setPreferredSize(new Dimension(800,480));
		frame.getContentPane().add(htmlView,BorderLayout.CENTER);
		// Sizes the frame to the 800x480 scroll pane.
		frame.pack();
		frame.setVisible(true);
	}
}
