/*
 * Serves a source string kept in memory as a SOURCE file object, so the compiler API reads it
 * through getCharContent instead of from a file.
 */
package taltatia;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * ソースコードをメモリから読むSimpleJavaFileObjectのサブクラス
 *
 */
public class JavaMemoryObject extends SimpleJavaFileObject {

	//ソースコード
	private String code;

	/**
	 * コンストラクタ
	 * @param uri
	 * @param code
	 */
	public JavaMemoryObject(URI uri, String code) {
		super(uri, Kind.SOURCE);
		this.code = code;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		return code;
	}
}
