/*
 * Interactive console that reads Java lines from standard input, compiles them in memory with the
 * system compiler and runs the result. Each input line is either a built-in command (quit, clear,
 * cat, del, ls, mode, edit, help, java, start) or code appended to the buffer. After code is
 * added, the buffer is wrapped according to the mode: as written in free mode, inside main of
 * class MAIN in main mode, or as members of class METHOD in meth mode. The file manager then keeps
 * the compiled bytes in the output map. A successful compile stores a JavaSource in the static src
 * map, loads the class through a loader that reads from output, and calls its main when it has
 * one; the start command hands src to InvokerUtil.
 */
package taltatia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * メインクラス
 * 
 */
public class Main {

	//ソース格納用マップ
	private static Map<String, JavaSource> src = new LinkedHashMap<String, JavaSource>();

	//mode情報
	//free:0 main:1 method:2(todo)
	private static int mode = 1;

	/**
	 * URI取得モデル
	 * @param name
	 * @return
	 */
	private static URI toURI(String name) {
		// A string that is not valid URI syntax is rethrown unchecked, so callers need no try
		// block.
		try {
			return new URI(name);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * SimpleJavaFileObjectのサブクラスです。このクラスでは、Javaオブジェクトが持っているデータをメモリから読む、
	 * 及びJavaオブジェクトの中にある結果をメモリに保存するというI/Oを行ないます
	 * ByteArrayOutputStream(可変長のバイト配列)
	 */
	static class MemoryJavaFileObject extends SimpleJavaFileObject {
		/**
		 * Holds the compiled class bytes. It stays null until the compiler opens the output
		 * stream.
		 */
		ByteArrayOutputStream baos;

		MemoryJavaFileObject(String name, Kind kind) {
			super(toURI(name), kind);
		}
		@Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors)
        throws IOException, IllegalStateException, UnsupportedOperationException {
			// Instances only carry compiler output, so character content is refused.
			throw new UnsupportedOperationException();
		}
		@Override
        public InputStream openInputStream()
        throws IOException, IllegalStateException, UnsupportedOperationException {
			// Precondition: openOutputStream must have run first, otherwise baos is still null.
			return new ByteArrayInputStream(baos.toByteArray());
		}
		@Override
        public OutputStream openOutputStream()
				throws IOException, IllegalStateException, UnsupportedOperationException {
			// Each call replaces the buffer. The compiler writes the class bytes here, and
			// findClass later reads them back through baos.
			return baos = new ByteArrayOutputStream();
		}
	}

	/**
	 * メインメソッド
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		//Compile準備
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null when the running Java installation has no compiler.
		if (compiler == null)
			throw new IllegalStateException(
					"Cannot find the system Java compiler. "
							+ "Check that your class path includes tools.jar");

		//出力先変数定義
		final Map<String, JavaFileObject> output = new HashMap<String, JavaFileObject>();

		// Used for the file manager. The collector for each compile is replaced just before that
		// compile runs.
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

		//コンパイラが JavaFileManager と対話するための JavaFileObject のインスタンスを返すメソッド
		JavaFileManager jfm = new ForwardingJavaFileManager<StandardJavaFileManager>(
				compiler.getStandardFileManager(diagnostics, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location,
					String name, JavaFileObject.Kind kind, FileObject sibling)
					throws IOException {
				// Every class the compiler emits, nested and anonymous ones included, is kept in
				// memory under its name; the location and sibling are ignored. Entries stay across
				// compiles, and compiling a class with the same name again overwrites its entry.
				JavaFileObject jfo = new MemoryJavaFileObject(name, kind);
				output.put(name, jfo);
				return jfo;
			}
		};

		//コードリスト
		List<String> list = new ArrayList<String>();
		// Shown in the prompt and kept equal to the buffer size by code appends and by the edit
		// ins and del commands.
		int count = 0;  //コード数
		// Brace depth of the buffer as reported by Tokenizer. While it is above zero, compile
		// errors are not printed.
		int nest  = 0;	//ネスト数

		try {
			InputStreamReader in = new InputStreamReader(System.in);

			BufferedReader reader = new BufferedReader(in);

			boolean compile = false;

			// Class name found in the buffer. Once set it is kept until clear, a mode change or
			// the reset after a successful free-mode run.
			String fileName = null;

			// Classpath entries, joined into a -cp option before each compile. Emptied by clear
			// and by the free-mode reset.
			List<String> cp = new ArrayList<String>();

			while (true) {

				String mode_title = "(free)";
				if(mode == 0){
					mode_title = "(free)";
				}else if(mode == 1){
					mode_title = "(main)";
				}else if(mode == 2){
					mode_title = "(meth)";
				}

				// Example prompt with 5 lines at depth 1 in main mode: "TaltaTia:(main)005:01> ".
				System.out.print("TaltaTia:"+mode_title+padding(3, count)+":"+padding(2, nest)+"> ");
				//↑フリーCLI
				final String command = reader.readLine();
				//入力終端でも終了する
				if (command == null || "quit".equals(command.trim()) || "exit".equals(command.trim())) {
					//引数の状態で終了する
					System.exit(0);
				}else if ("version".equals(command.trim())) {
					System.out.println("TaltaTia(Dynamic Interactive Java) -Version \"0.0.2\"");
				}else if ("clear".equals(command.trim())) {
					// Only the buffer state is reset. Compiled classes in src and output stay
					// available to cat, ls and start.
					list.clear();
					count = 0;
					nest = 0;
					fileName = null;
					//classpath
					cp.clear();
				}else if(command.startsWith("cat ") || command.equals("cat")){
					// Only the exact text "cat" prints the buffer; any other "cat ..." takes the
					// second token as a file name.
					if("cat".equals(command)){  //全てのコードを出力
						// Each index is zero-padded to three digits and is the same index the edit
						// command takes.
						for (int j = 0; j < list.size(); j++) {
							System.out.println(padding(3, j) + ":" + list.get(j));
						}
						if(list.size() == 0){
							System.out.println("code is nothing!");
						}
					}else{ //SourceFileのみ
						// i counts the tokens consumed, so i == 1 is the second token, the file
						// name; any further tokens are ignored. For example, "cat MAIN" prints the
						// lines stored when MAIN last compiled.
						StringTokenizer commands = new StringTokenizer(command);
						int i = 0;
						while (commands.hasMoreTokens()) {
							if(i == 1){
								//TODO
								//filename判定
								String file_name = commands.nextToken();

								if(src.containsKey(file_name)){
									JavaSource js = src.get(file_name);
									// This is the unwrapped buffer copy saved at compile time, so
									// the generated MAIN or METHOD wrapper lines do not appear.
									List l = js.getSource();

									for (int j = 0; j < l.size(); j++) {
										System.out.println(padding(3, j) + ":" + l.get(j));
									}

								}else{
									System.out.println("Not Found File:["+file_name+"]");
								}
								break;
							}else if(i > 1){
								break;
							}
							i++;
							commands.nextToken();
						}
					}
				}else if(command.startsWith("del ") || command.equals("del")){
					// Uses the same token walk as cat. Only the src entry is removed; the compiled
					// bytes in output remain.
					StringTokenizer commands = new StringTokenizer(command);
					int i = 0;
					while (commands.hasMoreTokens()) {
						if(i==1){
							//TODO
							//filename判定
							//srcにそのファイルは存在するか？
							String file_name = commands.nextToken();
							if(src.containsKey(file_name)){
								src.remove(file_name);
							}else{
								System.out.println("Not Found File:["+file_name+"]");
							}
							break;
						}else if(i > 1){
							break;
						}
						i++;
						commands.nextToken();
					}
				}else if("list".equals(command.trim()) || "ls".equals(command.trim())){
					if(src.size() == 0){
						System.out.println("File is not exsits!");
					}else{
						// LinkedHashMap iterates in insertion order, so the numbering follows the
						// first compile of each name. Putting an existing key again keeps its
						// place.
						Set keys = src.keySet();
						Iterator iterator = keys.iterator();
						int i = 0;
						while (iterator.hasNext()) {
							JavaSource js = src.get(iterator.next());
							System.out.println(i+":"+js.getFile_name()+":"+js.getPackage_name());
							i++;
						}
					}
				}else if(command.startsWith("mode ") || command.equals("mode")){
					// Naming the current mode or an unknown mode breaks out of the loop and
					// changes nothing. A real switch discards the buffer because the wrapping
					// differs between modes.
					StringTokenizer commands = new StringTokenizer(command);
					int i = 0;
					while (commands.hasMoreTokens()) {
						if(i==1){
							String mode_name = commands.nextToken();
							if("free".equals(mode_name)){
								if(mode == 0){
									break;
								}
								list.clear();
								mode = 0;
							}else if("main".equals(mode_name)){
								if(mode == 1){
									break;
								}
								list.clear();
								mode = 1;
							}else if("meth".equals(mode_name)){
								if(mode == 2){
									break;
								}
								list.clear();
								mode = 2;
							}else{
								break;
							}
							// A mode change starts over as clear does, the classpath aside.
							count = 0;
							nest = 0;
							fileName = null;
							break;
						}else if(i > 1){
							break;
						}
						i++;
						commands.nextToken();
					}
				}else if(command.startsWith("edit ") || command.equals("edit")){
					// The three-token form "edit ins|upd|del N" acts on the buffer. The four-token
					// form "edit ins|upd|del N FILE" acts on a stored source. Any other token
					// count is rejected. Neither form recompiles; the next code line does that.
					StringTokenizer commands = new StringTokenizer(command);
					int i = 0;

					//args==3
					if(commands.countTokens() ==3){

						String co ="";
						String line ="";

						// At i == 0 the word "edit" is consumed and i then advances, so the
						// operation and the line number are read on the next two passes.
						while (commands.hasMoreTokens()) {

							//0 edit, 1 1 co, 2 line
							if(i == 0){
								commands.nextToken();
							}

							if(i == 1){
								co = commands.nextToken();
							}else if(i == 2){
								line = commands.nextToken();
								break;
							}

							i++;
						}

						// Only plain digits are accepted, so a sign such as "-1" is reported as a
						// wrong command.
						char[] chars = line.toCharArray();

						boolean error = false;
						for (int x = 0; x < chars.length; x++) {
							if(!Character.isDigit(chars[x])){
								System.out.println("Command is wrong!");
								error = true;
								break;
							}
						}

						if(error) continue;

						// The index must be below the current size, so ins can only insert before
						// an existing line and never append at the end. With three lines, "edit
						// ins 3" is rejected while "edit ins 0" makes the new line first. An empty
						// buffer rejects every edit.
						if(Integer.parseInt(line) >= list.size()){
							System.out.println("Line is wrong!["+line+"]"+"MaxSize:"+list.size());
							continue;
						}

						//ins line
						if(co.equals("ins")){
							// The prompt shows the target index. The next line read from input
							// becomes the inserted text.
							System.out.print("DIEdit:"+mode_title +padding(3, Integer.parseInt(line))+":"+padding(2, 0)+"> ");
							String line_source = reader.readLine();
							list.add(Integer.parseInt(line),line_source);
							count++;

						}else if(co.equals("upd")){
							System.out.print("DIEdit:"+mode_title +padding(3, Integer.parseInt(line))+":"+padding(2, 0)+"> ");
							String line_source = reader.readLine();
							list.set(Integer.parseInt(line),line_source);

						}else if(co.equals("del")){
							// Integer.parseInt yields an int, so remove(int) removes by position,
							// not by value.
							list.remove(Integer.parseInt(line));	//remove(index)
							count--;
						}


					}else if(commands.countTokens() ==4){

						String co ="";
						String line ="";
						String fileNM ="";

						while (commands.hasMoreTokens()) {
							//0 edit, 1 1 co, 2 line
							if(i == 0){
								commands.nextToken();
							}

							if(i == 1){
								co = commands.nextToken();
							}else if(i == 2){
								line = commands.nextToken();
							}else if(i == 3){
								fileNM= commands.nextToken();
								break;
							}
							i++;
						}

						char[] chars = line.toCharArray();

						boolean error = false;
						for (int x = 0; x < chars.length; x++) {
							if(!Character.isDigit(chars[x])){
								System.out.println("Command is wrong!");
								error = true;
								break;
							}
						}

						if(error) continue;

						//ファイル名検索
						if(!src.containsKey(fileNM)){
							System.out.println("File Not Found!["+fileNM+"]");
							continue;
						}

						JavaSource js = src.get(fileNM);
						List  xlist = js.getSource();

						if(Integer.parseInt(line) >= xlist.size()){
							System.out.println("Line is wrong!["+line+"]"+"MaxSize:"+xlist.size());
							continue;
						}

						//ins line
						if(co.equals("ins")){
							System.out.print("DIEdit:"+mode_title +padding(3, Integer.parseInt(line))+":"+padding(2, 0)+"> ");
							String line_source = reader.readLine();
							xlist.add(Integer.parseInt(line),line_source);
							// Marks the stored source as edited and puts it back under its file
							// name. The class itself is not recompiled here.
							js.setSource(xlist);
							js.setEditable(true);
							src.put(js.getFile_name(), js);
						}else if(co.equals("upd")){
							System.out.print("DIEdit:"+mode_title +padding(3, Integer.parseInt(line))+":"+padding(2, 0)+"> ");
							String line_source = reader.readLine();
							xlist.set(Integer.parseInt(line),line_source);
							js.setSource(xlist);
							js.setEditable(true);
							src.put(js.getFile_name(), js);

						}else if(co.equals("del")){
							xlist.remove(Integer.parseInt(line));	//remove(index)
							js.setSource(xlist);
							js.setEditable(true);
							src.put(js.getFile_name(), js);
						}


					}else{
						// Wrong token count; the loop asks for the next line.
						System.out.println("Command is wrong!.");
						continue;
					}


				}else if(command.equals("help") || command.equals("?")
						|| command.trim().equals("help") || command.trim().equals("?")){
					System.out.println("-------------------------------------------");
					System.out.println("-----TaltaTia (Dynamic Interactive Java) ----");
					System.out.println("-------------------------------------------");
					System.out.println("This is TaltaTia commands and reserved words.");
					System.out.println("");
					System.out.println("cat [file_name or nothing].");
					System.out.println("del [file_name].");
					System.out.println("list or ls");
					System.out.println("java [args...]");
					System.out.println("start [method]");
					System.out.println("edit [command](ins or upd or del) [line] [file_name or nothing]");
					System.out.println("mode [mode](free or main)");
					System.out.println("version");
					System.out.println("clear");
					System.out.println("help or ?");
					System.out.println("quit or exit");

				}else{

					// "java a b" replaces args, which are later passed to main. This branch does
					// not continue, so it falls through and recompiles and reruns the current
					// buffer with the new arguments. A bare "java" keeps the previous arguments.
					if(command.startsWith("java ") || command.equals("java")){

					    //java command parse
					    //簡易版(仮)
						StringTokenizer commands = new StringTokenizer(command);
						List<String> argList = new ArrayList<String>();

						boolean flg = false;
						while (commands.hasMoreTokens()) {

							if(!flg){
								commands.nextToken(); //java
								flg = !flg;
								continue;
							}

							argList.add(commands.nextToken());
						}

						if(argList.size() != 0){
							//実行時引数生成
							args =  argList.toArray(new String[0]);
						}
					}else if(command.startsWith("start ") || command.equals("start")){
						// InvokerUtil takes the first stored class, so at least one must exist.
						if(src.size() == 0){
							System.out.println("Source is nothing!.");
							continue;
						}
						try {
							// Any exception from the lookup or the invoked method is printed and
							// the loop goes on. The returned value is discarded.
							InvokerUtil.invoke(src,command);

						} catch (Exception e) {
							e.printStackTrace();
						}
						// Skips compiling, since the buffer did not change.
						continue;
					}else{
						// Any other line is code and is appended to the buffer.
						list.add(command);
						count++;
					}

					//字句解析
					List<Token> tokens = Tokenizer.split(getSource(list));


					// 外側のimportとpublic classの取得
					if (null == fileName) {
						// Looked up only while no name is known, so the first class name found
						// stays fixed.
						fileName = Tokenizer.getFileName(tokens);
					}
					// ネストリストで終わっているか評価用
					nest = Tokenizer.getNestCount(tokens);

					/**
					 * fileNameがないかつFree Modeの場合
					 * chunkList(小コード単位だからファイル作成ができない）
					 */
					if (null == fileName && mode == 0) {
						// Free mode without a class name has nothing to compile, so lines just
						// accumulate.
						continue;
					}

					//cp設定
					List<String> classpath = null;
					// Empty entries are skipped. For example, cp ["a.jar", "lib"] gives the
					// options " -cp " and "a.jar;lib;".
					if(cp.size() > 0){
						classpath = new ArrayList<String>();
						classpath.add(" -cp ");
						String path = "";
						for (int cpi = 0; cpi < cp.size(); cpi++) {
							String p = cp.get(cpi);
							if(p == null || "".equals(p)){
								continue;
							}
							 path += p+";"; //*Windows
						}
						classpath.add(path);
					}

					List _list = null;
					String _fileName = null;

					if(mode == 0){
						//フリーモード
						_list = list;
						// In free mode the buffer must declare its own class, and its name is what
						// Tokenizer found.
						_fileName = fileName;
					}else
					if(mode == 1){	//mainモード

						//Main.javaを伴うmainメソッドを生成する
						_list = new ArrayList(list);
						// Works on a copy so the buffer stays unwrapped. For example, ["int x=1;",
						// "System.out.println(x);"] becomes seven lines: the import, class MAIN,
						// the main header, the two lines and two closing braces.
						_list.add(0,"import java.util.*;");
						_list.add(1,"public class MAIN{");
						_list.add(2,"  public static void main(String args[]) {");
						_list.add("    }");
						_list.add("}");

						_fileName = "MAIN";
					}else
					if(mode == 2){   //メソッド単位のモード
						//Method.jvaを伴うmethodを生成する
						_list = new ArrayList(list);
						// Buffer lines become member declarations of METHOD. No main is added, so
						// nothing runs after the compile unless the lines declare one; start can
						// call the members.
						_list.add(0,"import java.util.*;");
						_list.add(1,"public class METHOD{");
						_list.add("}");

						_fileName = "METHOD";
					}


					// 構文チェック
					JavaCompiler.CompilationTask task = null;
					// A fresh collector, so only this compile's errors print.
					diagnostics = new DiagnosticCollector<JavaFileObject>();

					//code list直接
					task = compiler.getTask(null, jfm, diagnostics, classpath, null,
							Arrays.asList(new JavaMemoryObject(
									toURI(_fileName + JavaFileObject.Kind.SOURCE.extension),
									getSource(_list)))); // codesource


					// コンパイル実行
					compile = task.call();

					if (!compile) {
						// An unfinished block such as "for(...){" fails silently and waits for
						// more lines. Main and meth modes always add at least three wrapper lines,
						// so for them only the nest check matters.
						if (nest == 0 && _list.size() > 1) { //エラー結果を出力

							for (Diagnostic diagnostic : diagnostics
									.getDiagnostics()) {
								System.out.println("Error:"
										+ diagnostic.getMessage(null));
							}
						}
					}

					if (compile) {
						//map内から_fileNameのクラスを検索して取得
						Set outputKeys = output.keySet();
						Iterator iterator = outputKeys.iterator();
						String clazz = "";
						while (iterator.hasNext()) {
							clazz  = (String) iterator.next();
							if(clazz.endsWith(_fileName)){
								break;
							}
						}

						//結果
						src.put(_fileName,new JavaSource(new ArrayList(list),clazz,_fileName,classpath));

						// A new loader is made for each compile, so a recompiled class with the
						// same name is defined from its new bytes. Names missing from output fall
						// back to super.findClass.
						ClassLoader loader = new ClassLoader() {
							@Override
							protected Class<?> findClass(String name) throws ClassNotFoundException {
								JavaFileObject jfo = output.get(name);
								if (jfo != null) {
									byte[] bytes	= ((MemoryJavaFileObject) jfo).baos.toByteArray();
									return defineClass(name, bytes, 0, bytes.length);
								}
								return super.findClass(name);
							}
						};

						try {
							// Passing false defers static initializers until first use.
							Class<?> c = Class.forName(clazz, false, loader);
							Method[]  ms = c.getDeclaredMethods();

							//function確認
							boolean mainflg = false;
							// Detection looks only at the method name and the type of its first
							// parameter.
							for (int i = 0; i < ms.length; i++) {
								String method =ms[i].getName();
								Class[] paramTypes = ms[i].getParameterTypes();
								if("main".equals(method) && paramTypes.length > 0
										&& paramTypes[0].isAssignableFrom(String[].class)){
									mainflg = true;
									break;
								}
							}

							// Completes the entry stored above with the loaded class and its
							// methods, which start reads through getC.
							JavaSource js = src.get(_fileName);
							js.setMs(ms);
							js.setMainflg(mainflg);
							js.setC(c);
							src.put(_fileName,js);

							//メインクラス実行
							if(mainflg){ // @todo メインクラス以外の処理
								// args starts as the process arguments and is replaced by the java
								// command. An exception thrown inside main arrives as
								// InvocationTargetException and is printed.
								c.getMethod("main", String[].class).invoke(null,
									new Object[] { args });
							}

						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}

						//実行が終わったらリセットする
						if(mode == 0){
							list.clear();
							count = 0;
							nest  = 0;
							cp.clear();
							fileName = null;
						}
					}

				}

			}

		} catch (IOException e) {
			// A read failure on standard input ends the process with status 1.
			System.err.println(e.getMessage());
			System.exit(1);
		}

	}

	/**
	 * num(padding0)
	 * @param digit
	 * @param val
	 * @return
	 */
	public static String padding(int digit, int val) {
		// padding(3, 7) gives "007". Wider values print in full, so padding(2, 123) gives "123".
		return String.format("%0" + digit + "d", val);
	}

	/**
	 * リストをStringに変換
	 * @param list
	 * @return
	 */
	public static String getSource(List<String> list) {
		String source = "";

		for (String arg : list) {
			// Each line is prefixed with a newline, so ["a", "b"] gives "\na\nb" and an empty list
			// gives an empty string.
			source += "\n" + arg;
		}

		return source;
	}

}
