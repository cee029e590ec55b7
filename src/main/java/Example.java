import data.Data;
import data.Operator;
import ij.ImageJ;
import ij.Menus;

import java.io.File;

/*
 * Does a plugin's part inside a running ImageJ: opens both help windows and uses the data library
 * once. Start it with -Dplugins.dir set to the project folder, whose plugins/ holds the help files.
 */

public class Example {

	public static void main(String[] args) {
		new ImageJ();

		new HelpJava1();
		// The help files sit in the one folder under plugins/ that holds them.
		File[] folders = new File(Menus.getPlugInsPath()).listFiles(f -> new File(f, "help.html").exists());
		// The one folder holding help.html is needed; with none, folders[0] throws
		// ArrayIndexOutOfBoundsException.
		new HelpJava2("Help", folders[0].getName(), "help.html");

		Data image = Data.create(128, 96, Data.FLOAT);
		// Indexed [x][y] to match the 128 by 96 size; each sample is x + 2y, so values run from 0
		// to 317.
		double[][] ramp = new double[128][96];
		for (int x = 0; x < 128; x++)
			for (int y = 0; y < 96; y++)
				ramp[x][y] = x + 2 * y;
		image.put(0, 0, ramp);

		Data bordered = image.extendBorder(Data.MIRROR, 8);
		bordered.normalizeContrast();
		bordered.show("Bordered and normalized");

		// Contrast was normalized on the bordered image, so red is the normalized inner part.
		Data red = bordered.removeBorder();
		Data green = Operator.multiply(red, red);
		green.normalizeContrast();
		Data blue = Operator.sqrt(red);
		blue.normalizeContrast();
		Data.showColor("RGB", red, green, blue);
	}

}
