/*
 * Tests Tokenizer through three helpers that split a string and return the token kinds, the brace
 * depth or the public class name.
 */
package taltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TokenizerTest implements TokenType {

	private static List<Integer> kinds(String source) {
		List<Integer> kinds = new ArrayList<Integer>();
		for (Token token : Tokenizer.split(source)) {
			kinds.add(token.getType());
		}
		return kinds;
	}

	private static int nest(String source) {
		return Tokenizer.getNestCount(Tokenizer.split(source));
	}

	private static String fileName(String source) {
		return Tokenizer.getFileName(Tokenizer.split(source));
	}

	@Test
	public void everyKind() {
		// ">>>=" is one OPE, 0x1F and 1.5e-3f are one NUMBER each, the escaped quote keeps the
		// brace inside the STRING, and both comments stay whole.
		assertEquals(Arrays.asList(KEYWORD, PAREN, IDENTIFIER, OPE, NUMBER, PAREN, BRACE,
				IDENTIFIER, OPE, STRING, OPE, STRING, OPE, NUMBER, BRACE, COMMENT, COMMENT),
				kinds("if (x >>>= 0x1F) { s = \"a\\\"}\" + 'x' - 1.5e-3f} /* { */ // }"));
		// '#' is ERROR, a string broken by a newline is ERROR up to it, and the next line
		// tokenizes normally.
		assertEquals(Arrays.asList(ERROR, ERROR, OPE, IDENTIFIER), kinds("# \"open\n;a"));
		assertEquals(Arrays.asList(IDENTIFIER, ERROR), kinds("a /* open"));
	}

	@Test
	public void bracesInLiteralsAndCommentsAreNotCounted() {
		assertEquals(0, nest("String s = \"{\";"));
		assertEquals(1, nest("char c = '{'; char d = '\\''; {"));
		// The text block spans lines, so its brace stays inside the STRING.
		assertEquals(0, nest("// {\n/* { */ String t = \"\"\"\n{\n\"\"\";"));
		assertEquals(1, nest("class A { void f() { } // }"));
	}

	@Test
	public void fileNameIsTheFirstTopLevelPublicClass() {
		assertEquals("Foo", fileName("import java.util.*; public final class Foo { public class In {} }"));
		// The nested public class In sits at depth 1, so Bar is found instead.
		assertEquals("Bar", fileName("class A { public class In {} } public class Bar {"));
		assertNull(fileName("class A { public class In {} }"));
		// Words inside comments and strings never become class keyword tokens.
		assertNull(fileName("// public class X\nString s = \"public class Y\";"));
	}
}
