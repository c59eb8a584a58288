/*
 * Runs a method of an already compiled class, chosen by a whitespace-separated command line such
 * as the console's start command, and returns what that method returns. The class always comes
 * from the first key of the given source map in iteration order. The number of tokens picks the
 * call. One token calls the static main with no arguments. Two tokens call the named public
 * no-argument method on a new instance. More tokens look the name up among declared methods and
 * call it only when there is exactly one match and it takes no parameters.
 */
package taltatia;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Invokeする際のUtilクラス
 *
 */
public class InvokerUtil {

	/**
	 * 実行するメソッド
	 * @param source
	 * @param command
	 * @throws Exception
	 */
	public static Object invoke(Map source,String command) throws Exception{

		// Split on default whitespace, so "start add 1 2" gives four tokens, and the first one is
		// always the command word itself.
		StringTokenizer commands = new StringTokenizer(command);
		List<String> argList = new ArrayList<String>();

		//メインクラス処理
		if(commands.countTokens() == 1){


		    // With the LinkedHashMap that Main passes in, the first key is the earliest stored
		    // source. An empty map would make next() throw, which is why Main checks the size
		    // before calling.
		    Set keys = source.keySet();
			//１つ目のsrc内のファイルを実行する。
			String key = (String) keys.iterator().next();
			JavaSource javaSource = (JavaSource) source.get(key);
			Class<?> c = javaSource.getC();

			// getMethod finds only public methods, inherited ones included. It reports a missing
			// method by throwing NoSuchMethodException, which this method passes on to the caller.
			Method method = c.getMethod("main",String[].class);

			if(method != null){
				// The receiver is null because main is static. The empty String array is wrapped
				// in an Object[] so that it arrives as the single parameter and is not spread out
				// as varargs.
				method.invoke(null,new Object[]{new String[0]});
			}else{
				System.out.println("No such Method [main]");
			}

		}else if(commands.countTokens() == 2){ //引数なしメソッド実行
			Set keys = source.keySet();
			//１つ目のsrc内のファイルを実行する。
			String key = (String) keys.iterator().next();
			JavaSource javaSource = (JavaSource) source.get(key);
			Class<?> c = javaSource.getC();

			// Discards the command word.
			commands.nextToken();
			String methodname = commands.nextToken();
			Method method = c.getMethod(methodname);
			if(method != null){
				// newInstance needs an accessible no-argument constructor. Exceptions thrown
				// inside the called method come back wrapped in InvocationTargetException.
				Object result= method.invoke(c.newInstance(), new Object[]{});
				return result;
			}else{
				System.out.println("No such Method ["+methodname+"]");
			}

		}else{
			Set keys = source.keySet();
			//１つ目のsrc内のファイルを実行する。
			String key = (String) keys.iterator().next();
			JavaSource javaSource = (JavaSource) source.get(key);
			Class<?> c = javaSource.getC();

			commands.nextToken();
			// For "start add 1 2" the name is "add" and the loop below collects ["1", "2"].
			String methodname = commands.nextToken();

			//method引数リスト
			while (commands.hasMoreTokens()) {
				argList.add(commands.nextToken());
			}

			String[] argArray = argList.toArray(new String[0]);

			//Reflection
			Method[] methods = c.getDeclaredMethods();

			// getDeclaredMethods includes private methods but not inherited ones. Overloads share
			// a name, so this list can hold several entries.
			List<Method> matched = new ArrayList<Method>();
			for (int i = 0; i < methods.length; i++) {
				String name = methods[i].getName();
				if(methodname.equals(name)){
					matched.add(methods[i]);
				}
			}

			//メソッド重複確認
			if(matched.size() == 0){
				System.out.println("No such Method ["+methodname+"]");
			}else //単一
			if(matched.size() == 1){
				Method method = matched.get(0);

				//メソッド引数取得
				Class[] paramTypes= method.getParameterTypes();
				if(paramTypes == null || paramTypes.length ==0){
					// Lets a private or package-private declared method be called from here.
					method.setAccessible(true);
					Object result = method.invoke(c.newInstance(), new Object[]{});
					return result;
				}else{
					//TODO ここに引数処理追加
					//paramTypesをリフレクションで取得してコンバートする。
					//コンバート後の値を詰めたリストを作成する
					System.out.println("Not implement yet.");
				}

			}else{
				//TODO ここに引数改良
				//paramTypesまで確定しないとリフレクションではセレクトしない
				System.out.println("Not implement yet.");
			}
		}
		// Reached after main runs and after every branch that only prints a message, so the caller
		// gets null in those cases.
		return null;
	}

	public static void printReturn(){

	}




}
