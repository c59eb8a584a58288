/*
 * Holds one stored source file. The constructor fixes its lines, class name, file name and
 * classpath, and setters fill in the loaded class, its methods and two flags later. The lines can
 * be swapped through setSource, and the names and loaded class can be read back.
 */
package taltatia;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 格納されたソースファイル
 *
 */
public class JavaSource {

	//ソース行
	private List source;

	//クラスのバイナリ名
	private String package_name;

	//ファイル名
	private String file_name;

	//classpath
	private List<String> classpath;

	//ロード済みクラス
	private Class<?> c;

	//メソッド一覧
	private Method[] ms;

	//mainメソッドの有無
	private boolean mainflg;

	//編集済みでコンパイルと異なるか
	private boolean editable;

	/**
	 * コンストラクタ
	 * @param source
	 * @param package_name
	 * @param file_name
	 * @param classpath
	 */
	public JavaSource(List source, String package_name, String file_name, List<String> classpath) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show up
		// here.
		this.source = source;
		this.package_name = package_name;
		this.file_name = file_name;
		this.classpath = classpath;
	}

	public List getSource() {
		return source;
	}

	public void setSource(List source) {
		this.source = source;
	}

	public String getPackage_name() {
		return package_name;
	}

	public String getFile_name() {
		return file_name;
	}

	public Class<?> getC() {
		return c;
	}

	public void setC(Class<?> c) {
		this.c = c;
	}

	public void setMs(Method[] ms) {
		this.ms = ms;
	}

	public void setMainflg(boolean mainflg) {
		this.mainflg = mainflg;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
