package taltatia;

/**
 * 字句解析の結果（TokenTypeの種別と文字列）
 *
 */
public class Token {

	//種別(TokenType)
	private int type;

	//文字列
	private String value;

	/**
	 * コンストラクタ
	 * @param type
	 * @param value
	 */
	public Token(int type, String value) {
		// type should hold one of the TokenType constants, and value holds the exact source text
		// of the token.
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
