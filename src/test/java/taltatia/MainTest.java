package taltatia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Types lines at the started program, as a user does, and reads what it prints.
 */
public class MainTest {

	/** Runs taltatia.Main in a child JVM, types the lines and returns all it printed. */
	static String run(String... lines) throws Exception {
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				"taltatia.Main").redirectErrorStream(true).start();
		OutputStream in = process.getOutputStream();
		in.write((String.join("\n", lines) + "\n").getBytes());
		in.close();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	@Test
	public void mainModeRunsTheTypedLines() throws Exception {
		String out = run("int a = 6;", "System.out.println(a * 7);", "quit", "never read");
		assertEquals("TaltaTia:(main)000:00> TaltaTia:(main)001:00> 42\nTaltaTia:(main)002:00> ", out);
	}
}
