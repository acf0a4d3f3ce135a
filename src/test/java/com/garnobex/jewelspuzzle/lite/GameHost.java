package com.garnobex.jewelspuzzle.lite;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game in Robolectric and plays the script named by -Dscript, one command a line:
 * country CC (before anything else), tap x y, swipe x1 y1 x2 y2, back, wait N (frames),
 * pause, resume, restart, press TEXT (a dialog's button or text), network off|on,
 * screenshot FILE. Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		if (script == null) throw new IllegalArgumentException("name a script with -Dscript=FILE");
		Device d = null;
		for (String line : Files.readAllLines(Paths.get(script))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			if (w[0].equals("country")) {
				if (d != null) throw new IllegalArgumentException("country comes before anything else");
				d = new Device(w[1]).start();
				continue;
			}
			if (d == null) d = new Device("us").start();
			System.out.println("> " + line.trim());
			switch (w[0]) {
				case "tap": d.tap(f(w[1]), f(w[2])); break;
				case "swipe": d.swipe(f(w[1]), f(w[2]), f(w[3]), f(w[4])); break;
				case "back": d.back(); break;
				case "wait": d.frames(Integer.parseInt(w[1])); break;
				case "pause": d.pause(); break;
				case "resume": d.resume(); break;
				case "restart": d.restart(); break;
				case "press": d.press(line.trim().substring(6)); break;
				case "network": d.network(w[1].equals("on")); break;
				case "screenshot": d.screenshot(w[1]); break;
				default: throw new IllegalArgumentException("unknown command: " + line);
			}
			if (d.main.isFinishing()) System.out.println("the game closed");
		}
		if (d != null) d.close();
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}
}
