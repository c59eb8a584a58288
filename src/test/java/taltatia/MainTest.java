/*
 * Drives the interactive program end to end. Each test starts taltatia.Main in a child JVM, writes
 * the typed lines to its input, closes it, and checks the merged output for prompts, results and
 * messages. The expected prompts show the mode, the count of lines taken and the open-brace depth,
 * so they also check the state after each line.
 */
package taltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Types lines at the started program, as a user does, and reads what it prints.
 */
public class MainTest {

	/** Runs taltatia.Main in a child JVM, types the lines and returns all it printed. */
	static String run(String... lines) throws Exception {
		// Locates the directory or jar holding Main, which becomes the child's classpath.
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				"taltatia.Main").redirectErrorStream(true).start();
		OutputStream in = process.getOutputStream();
		in.write((String.join("\n", lines) + "\n").getBytes());
		// Closing input gives the program end of input after the last line; readAllBytes then
		// blocks until the child closes its output.
		in.close();
		String out = new String(process.getInputStream().readAllBytes());
		// The exit code must be 0, and the printed output serves as the failure message.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	@Test
	public void mainModeRunsTheTypedLines() throws Exception {
		// "never read" follows quit, so only three prompts and the 42 appear.
		String out = run("int a = 6;", "System.out.println(a * 7);", "quit", "never read");
		assertEquals("TaltaTia:(main)000:00> TaltaTia:(main)001:00> 42\nTaltaTia:(main)002:00> ", out);
	}

	@Test
	public void codeLinesThatOnlyBeginLikeACommandAreCode() throws Exception {
		// Each line begins with a command word (del, mode, edit, start, cat) but must run as code.
		// The sums give 1, 3, 5 and 7, and 1+3+5+7 = 16; the try line alone prints nothing, so 16
		// appears only after the catch line.
		String out = run("int delta = 0, model = 1, editor = 2, started = 3;", "delta += model;", "model += editor;",
				"editor += started;", "started += 4;", "try { System.out.println(delta + model + editor + started); }",
				"catch (RuntimeException e) {}");
		assertHas(out, "(main)006:00> 16\nTaltaTia:(main)007:00> ");
	}

	private static void assertHas(String out, String... expected) {
		for (String text : expected) {
			assertTrue(text + " in:\n" + out, out.contains(text));
		}
	}

	@Test
	public void javaSetsTheArgsAndRunsAgain() throws Exception {
		// The first run prints 0 args; "java x y" sets two args and runs again, printing 2.
		String out = run("System.out.println(args.length);", "start", "java x y");
		assertHas(out, "(main)001:00> 0\n", "> 2\n");
	}

	@Test
	public void freeModeStoresClassesAfterAMainRunAndStartsThem() throws Exception {
		// After a MAIN run, free mode stores each closed public class under its name, and list
		// shows MAIN, Foo and Bar with indexes. Once MAIN is deleted, start runs Foo's main, and
		// start hi calls hi. A method with a parameter gets "Not implement yet.", and an unknown
		// name gets "No such Method". No output may contain "Error:", including for Baz.
		String out = run("System.out.println(\"m\");", "mode free",
				"public class Foo {",
				"public static void main(String[] a){ System.out.println(\"Foo main\"); }",
				"public void hi(){ System.out.println(\"hi\"); }",
				"public void p(int x){}",
				"}", "public class Bar {}", "list", "del MAIN", "start", "start hi", "start p 1", "start no x",
				"public class Baz { public static void main(){} }");
		assertHas(out, "(free)004:01> Foo main\nTaltaTia:(free)000:00> ", "0:MAIN:MAIN\n1:Foo:Foo\n2:Bar:Bar\n",
				"> Foo main\nTaltaTia:(free)000:00> hi\n", "> Not implement yet.\n", "> No such Method [no]\n");
		assertFalse(out, out.contains("Error:"));
	}

	@Test
	public void methodModeStoresMethodClass() throws Exception {
		// Method mode stores the typed method under METHOD, and start hi calls it.
		String out = run("mode meth", "public void hi(){ System.out.println(\"meth\"); }", "list", "start hi");
		assertHas(out, "0:METHOD:METHOD\n", "> meth\n");
	}

	@Test
	public void catDelAndEditOnTheBufferAndAStoredFile() throws Exception {
		String out = run("int a = 1;", "System.out.println(a);", "edit upd 0", "int a = 5;", "edit ins 0", "int z = 0;",
				"edit del 1", "cat", "edit upd 0 MAIN", "int a = 9;", "cat MAIN", "edit del x", "edit del 9", "edit del",
				"edit del 0 NO", "del MAIN", "cat MAIN", "del MAIN");
		assertHas(out, "(main)002:00> DIEdit:(main)000:00> ", "(main)003:00> ",
				"> 000:int z = 0;\n001:System.out.println(a);\n", "> 000:int a = 9;\n001:System.out.println(a);\n",
				"> Command is wrong!\n", "> Line is wrong![9]MaxSize:2\n", "> Command is wrong!.\n",
				"> File Not Found![NO]\n", "> Not Found File:[MAIN]\nTaltaTia:(main)002:00> Not Found File:[MAIN]\n");
	}

	@Test
	public void nothingStoredAndClear() throws Exception {
		// With nothing stored, start and list print their messages. clear empties the buffer even
		// with a brace open (002:01 back to 000:00), so cat finds no code.
		String out = run("start", "list", "int a = 1;", "{", "clear", "cat");
		assertHas(out, "> Source is nothing!.\n", "> File is not exsits!\n", "(main)002:01> TaltaTia:(main)000:00> code is nothing!\n");
	}

	@Test
	public void versionAndHelp() throws Exception {
		// Both help and ? print the help text ending in "quit or exit".
		String out = run("version", "help", "?");
		assertHas(out, "> TaltaTia(Dynamic Interactive Java) -Version \"0.0.2\"\n", "quit or exit\nTaltaTia:(main)000:00> ---",
				"quit or exit\nTaltaTia:(main)000:00> ");
	}

	@Test
	public void eachCompilePrintsOnlyItsOwnErrors() throws Exception {
		String out = run("int a = 1", "int b = 2;");
		// split yields one more piece than there are matches, so this counts the message, which
		// must appear exactly twice.
		assertEquals(out, 2, out.split("';' expected").length - 1);
	}

	@Test
	public void modeStartsOverLikeClear() throws Exception {
		// Each mode switch resets the prompt to 000:00. The unfinished Foo is dropped, so Bar
		// compiles alone and prints Bar.
		String out = run("int a = 1;", "mode meth", "mode free", "public class Foo {", "mode main", "mode free",
				"public class Bar {", "public static void main(String[] a){ System.out.println(\"Bar\"); } }");
		assertHas(out, "> TaltaTia:(meth)000:00> ", "> Bar\n");
	}
}
