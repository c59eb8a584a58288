/*
 * Splits Java source text into Tokens in one left-to-right pass. The first character picks the
 * kind, and the scan consumes as far as that kind reaches; whitespace is dropped, but comments are
 * kept as tokens. getNestCount and getFileName then walk the token list, counting braces and
 * finding the first public class at brace depth zero. Because string, char and comment text each
 * become a single token, braces and words inside them are never counted.
 */
package taltatia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Javaソースの字句解析クラス
 *
 */
public class Tokenizer implements TokenType {

	//予約語
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
			"const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
			"finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
			"interface", "long", "native", "new", "package", "private", "protected", "public",
			"return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
			"throw", "throws", "transient", "try", "void", "volatile", "while", "_",
			"true", "false", "null"));

	//複数文字の演算子（長いものから）
	private static final String[] OPES = {">>>=", "<<=", ">>=", ">>>", "...", "->", "::",
			"++", "--", "&&", "||", "==", "!=", "<=", ">=", "+=", "-=", "*=", "/=", "&=", "|=",
			"^=", "%=", "<<", ">>"};

	//1文字の演算子と区切り文字
	private static final String OPE_CHARS = ";,.@=><!~?:&|+-*/^%";

	/**
	 * ソースをトークンに分割する（空白は読み飛ばす）
	 * @param source
	 * @return
	 */
	public static List<Token> split(String source) {
		List<Token> tokens = new ArrayList<Token>();
		int n = source.length();
		int i = 0;
		while (i < n) {
			char ch = source.charAt(i);
			int start = i;
			// Stays ERROR unless a branch below sets a kind, so unknown characters and unclosed
			// literals still become tokens, marked ERROR.
			int type = ERROR;
			if (Character.isWhitespace(ch)) {
				i++;
				continue;
			} else if (source.startsWith("//", i)) {
				// A line comment runs up to the newline but not through it; with no newline it
				// runs to the end of the source.
				i = source.indexOf('\n', i);
				i = i < 0 ? n : i;
				type = COMMENT;
			} else if (source.startsWith("/*", i)) {
				//閉じていないコメントはERROR
				i = source.indexOf("*/", i + 2);
				// An unclosed block comment takes the rest of the source as one ERROR token.
				type = i < 0 ? ERROR : COMMENT;
				i = i < 0 ? n : i + 2;
			} else if (ch == '"' || ch == '\'') {
				//文字列と文字（"""はテキストブロック）、閉じていなければERROR
				String quote = source.startsWith("\"\"\"", i) ? "\"\"\"" : String.valueOf(ch);
				i += quote.length();
				// Char literals and one-quote strings stop at a newline, but text blocks may span
				// lines. A backslash skips the next character, so in "a\"}" the escaped quote does
				// not close the string.
				while (i < n && (quote.length() == 3 || source.charAt(i) != '\n')) {
					if (source.startsWith(quote, i)) {
						i += quote.length();
						type = STRING;
						break;
					}
					i += source.charAt(i) == '\\' ? 2 : 1;
				}
				// Skipping an escape at the last character can step one past the end, so i is
				// clamped before the substring.
				i = Math.min(i, n);
			} else if (Character.isDigit(ch)
					|| (ch == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
				//数値（指数の符号も含む、16進はpのみ）
				boolean hex = source.startsWith("0x", i) || source.startsWith("0X", i);
				// Letters, digits, '_' and '.' continue a number. A sign continues it only after
				// p/P, or after e/E when not hex, so 1.5e-3f is one token, but 0x1E-3 stops at the
				// '-'.
				for (i++; i < n; i++) {
					char c = source.charAt(i);
					char prev = source.charAt(i - 1);
					boolean sign = (c == '+' || c == '-')
							&& ("pP".indexOf(prev) >= 0 || (!hex && "eE".indexOf(prev) >= 0));
					if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && !sign) {
						break;
					}
				}
				type = NUMBER;
			} else if (Character.isJavaIdentifierStart(ch)) {
				for (i++; i < n && Character.isJavaIdentifierPart(source.charAt(i)); i++);
				// true, false and null are in KEYWORDS, so they come out as KEYWORD, not
				// IDENTIFIER.
				type = KEYWORDS.contains(source.substring(start, i)) ? KEYWORD : IDENTIFIER;
			} else if ("()[]".indexOf(ch) >= 0) {
				i++;
				type = PAREN;
			} else if (ch == '{' || ch == '}') {
				i++;
				type = BRACE;
			} else if (OPE_CHARS.indexOf(ch) >= 0) {
				i++;
				// OPES is ordered longest first, so the first match is the longest: ">>>=" wins
				// over ">>>" and ">>". With no match the single character stays as the token.
				for (String ope : OPES) {
					if (source.startsWith(ope, start)) {
						i = start + ope.length();
						break;
					}
				}
				type = OPE;
			} else {
				//Javaで使わない文字
				i++;
			}
			tokens.add(new Token(type, source.substring(start, i)));
		}
		return tokens;
	}

	/**
	 * 最初のトップレベルのpublic classの名前（なければnull）
	 * @param tokens
	 * @return
	 */
	public static String getFileName(List<Token> tokens) {
		int nest = 0;
		// Stops one short of the end because a class keyword needs a following identifier token.
		for (int i = 0; i < tokens.size() - 1; i++) {
			Token token = tokens.get(i);
			if (token.getType() == BRACE) {
				nest += "{".equals(token.getValue()) ? 1 : -1;
			} else if (nest == 0 && "class".equals(token.getValue())
					&& tokens.get(i + 1).getType() == IDENTIFIER) {
				//直前の修飾子にpublicがあるか
				for (int j = i - 1; j >= 0 && tokens.get(j).getType() == KEYWORD; j--) {
					if ("public".equals(tokens.get(j).getValue())) {
						return tokens.get(i + 1).getValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * ネスト数（{ の数 - } の数）
	 * @param tokens
	 * @return
	 */
	public static int getNestCount(List<Token> tokens) {
		// Unbalanced input gives a positive count for unclosed blocks or a negative one for extra
		// closers.
		int nest = 0;
		for (Token token : tokens) {
			if (token.getType() == BRACE) {
				nest += "{".equals(token.getValue()) ? 1 : -1;
			}
		}
		return nest;
	}
}
