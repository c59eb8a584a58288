/*
 * Distinct integer codes, 1 through 9, one for each token kind.
 */
package taltatia;

public interface TokenType {

	int NUMBER		= 1;
	int OPE			= 2;
	int COMMENT		= 3;
	int PAREN       = 4;
	int BRACE       = 5;
	int KEYWORD		= 6;
	int IDENTIFIER	= 7;
	int STRING		= 8;
	int ERROR		= 9;

}
