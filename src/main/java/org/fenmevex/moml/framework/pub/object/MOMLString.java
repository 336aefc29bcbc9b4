/*
 * Implements the script-visible "string" object as a set of stateless helpers for joining,
 * comparing, searching, slicing, splitting, case conversion, number formatting and encoding.
 * getObjectApiInfo builds a static registry of the exposed method names and argument counts once,
 * and every instance shares it. The private valueToString helper is used by both add and format's
 * %s, so whole-valued Double and Float arguments print without a fraction. getSplitString and the
 * two-argument sub delegate to split and the three-argument sub.
 */
package org.fenmevex.moml.framework.pub.object;

import android.net.Uri;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLString extends DeviceBase {

	final public static String CLASS_NAME = MOMLString.class.getName();	
	public final static String TYPE_PRICE = "comma";
	public static ObjectApiInfo objApiInfo;
	/**
	 * Whole numbers arriving as Double or Float print as integers, so 3.0 gives "3" while 3.5
	 * keeps its toString form "3.5". A value outside the int range fails the equality test because
	 * intValue saturates, so it falls through to toString, as does any other type.
	 */
	private static String valueToString(Object o){
		if (o instanceof Double) {
			Double dValue = (Double) o;
			int iValue = dValue.intValue();
			if ( dValue == iValue ) return Integer.toString(iValue);
		} else if (o instanceof Float)  {
			Float fValue = (Float) o;
			int iValue = fValue.intValue();
			if ( fValue == iValue ) return Integer.toString(iValue);
		}
		return o.toString();
	}
	 
	
	public MOMLString(MOMLContext momlContext) {
		super(momlContext);
	}

	@Override
	public String getDefaultName() {
		return "string"; //$NON-NLS-1$
	}


	/**
	 * The registry is built lazily on the first call and cached in the static field. Overloads are
	 * registered once per argument count, as sub and find are with 2 and 3, and the varargs
	 * methods add and format are registered with -1.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {

			objApiInfo = ObjectApiInfo.createObjectApiInfo("string", "1.1.8", "1.0.2", "", MOMLString.class.getSuperclass());
			objApiInfo.registerMethod("add", null, -1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("sub", null, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("sub", null, 3, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("len", null, 1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("cmp", null, 2, "1.1.1", "1.0.2", "");
			objApiInfo.registerMethod("comma", null, 1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("decode", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("encoding", null, 2, "1.0.2", "1.0.2", "1.1.8");
			objApiInfo.registerMethod("encode", null, 2, "1.1.8", "1.1.8", "");
			objApiInfo.registerMethod("ends", null, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("equals", null, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("equalsIgnoreCase", null, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("format", null, -1, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("find", null, 2, "1.1.2", "1.1.2", ""); 
			objApiInfo.registerMethod("find", null, 3, "1.1.2", "1.1.2", ""); 
		 	objApiInfo.registerMethod("getSplitString", null, 3, "1.0.2", "1.0.2", "1.1.6");
		 	objApiInfo.registerMethod("lower", null, 1, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("replace", null, 3, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("reverseFind", null, 2, "1.1.2", "1.1.2", ""); 
			objApiInfo.registerMethod("reverseFind", null, 3, "1.1.2", "1.1.2", ""); 
			objApiInfo.registerMethod("split", null, 3, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("splitCount", null, 2, "1.0.2", "1.0.2", "");
			objApiInfo.registerMethod("starts", null, 2, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("toInt", null, 1, "1.0.2", "1.0.2", "1.1.6"); 
			objApiInfo.registerMethod("toDouble", null, 1, "1.0.2", "1.0.2", "1.1.6"); 
			objApiInfo.registerMethod("upper", null, 1, "1.1.6", "1.1.6", "");
		}
		
		return objApiInfo;
	}

	/**
	 * 전달받은 매개변수들을 하나의 문자열로 합쳐서 돌려줌. 
	 */
	public String add(Object... aList) {
		if (aList.length == 0 ) return "";
		int nLength = aList.length;

		StringBuilder sb = new StringBuilder();

		// Each argument goes through valueToString, so add("v", 2.0, "x") yields "v2x".
		for(int i = 0; i < nLength; i++) sb.append(valueToString(aList[i]));

		return sb.toString();
	}

	/**
	 * 두 문자열을 비교하여 같으면 0, 크면 1, 작으면 -1을 돌려줌.
	 */
	public int cmp(String a, String b){
		// compareTo returns a code unit or length difference, which is clamped here to -1, 0 or 1;
		// the comparison is case sensitive, so "apple" against "b" gives -1.
		int nResult = a.compareTo(b);

		if (nResult < 0)
			nResult = -1;
		else if (nResult > 0)
			nResult = 1;

		return nResult;
	}

	/**
	 * 문자열의 숫자값에 비용단위 표시로 3자리씩 끊어주는 컴머(,)를 처리.
	 */
	public String comma(String a){
		// Locale.US fixes ',' as the grouping separator and '.' as the decimal point whatever the
		// device locale, so 1234567 formats as "1,234,567"; the default instance keeps at most
		// three fraction digits.
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		String result = numberFormat.format(MOMLMisc.toDouble(a));
		return result;
	}

	
	public String encoding(String str, String charSetName){
		String strResult = "";
		// Any failure, such as an unsupported charset name, leaves the result as the empty string.
		try {
			strResult = URLEncoder.encode(str, charSetName);
		} catch (Exception e) {
		}
		return strResult;
	}
	

	public String decode(String a, String type){
		String result = "";
		// The type name is matched through MOMLMisc.isSameNameIgnoringCase, and an unrecognized
		// type returns "". The percent, url and urlQuery branches all decode the same way, as
		// UTF-8, which also turns '+' into a space; a decoding failure is printed and yields "".
		if (MOMLMisc.isSameNameIgnoringCase(type, "percent")) {
			try {
				result = URLDecoder.decode(a, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "base64")) {
			try {
				byte[] data = Base64.decode(a, Base64.DEFAULT);
				// The decoded bytes are turned into text with the platform default charset.
				result = new String(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "script")) {
			result = MOMLMisc.unescapeScriptValue(a);
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "url")) {
			try {
				result = URLDecoder.decode(a, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "urlQuery")) {
			try {
				result = URLDecoder.decode(a, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Unlike in decode, the URL-style types differ here: percent and urlQuery use form encoding,
	 * while url keeps URL punctuation intact. An unrecognized type returns "".
	 */
	public String encode(String a, String type){
		String result = "";
		if (MOMLMisc.isSameNameIgnoringCase(type, "percent")) {
			try {
				// URLEncoder form-encodes, so a space becomes '+' and '/' and '?' are escaped.
				result = URLEncoder.encode(a, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "base64")) {
			// Base64.DEFAULT inserts line breaks and ends the output with a newline. The input
			// bytes come from the platform default charset.
			result = Base64.encodeToString(a.getBytes(), Base64.DEFAULT);
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "script")) {
			result = MOMLMisc.escapeScriptValue(a);
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "url")) {
			// Characters in the allowed set stay as they are, so "a b/c?d=1" becomes
			// "a%20b/c?d=1".
			result = Uri.encode(a, "@#&=*+-_.,:!?()/~'%");
		} else if (MOMLMisc.isSameNameIgnoringCase(type, "urlQuery")) {
			try {
				result = URLEncoder.encode(a, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 문자열이 지정한 문자열로 끝나는여부
	 */
	public boolean ends(String str, String mask){
		return str.endsWith(mask);
	}
	
	/**
	 * 문자열이 지정한 문자열 같은 여부
	 */
	public boolean equals(String str, String mask){
		return str.equals(mask);
	}
	
	/**
	 * 문자열이 지정한 문자열 같은 여부 (대소문자 무시)
	 */
	public boolean equalsIgnoreCase(String str, String mask){
		return str.equalsIgnoreCase(mask);
	}
	
	
	/**
	 * 첫번째 인수를 서식 문자열로 하여 나머지 인수들을 서식에 맞춘 문자열을 리턴.
	 * string.format(string fmt "%s%s%s", ...)
	 */
	public String format(Object... aList) {
		// Walks the format string itself one '%' spec at a time and passes each spec to
		// String.format separately with its own argument, first converted to the type its
		// conversion letter expects. Only digits and '.' are scanned as width and precision.
		if (aList.length == 0 ) return "";
		
		String strFormat = aList[0].toString();
		StringBuffer res = new StringBuffer(1024);

		int max = strFormat.length();
		int nArgIdx = 1; //string.format의 index는 첫번째가 format 문자열이므로 1부터 시작함.

		for (int i = 0; i < max; i++) {
			char c = strFormat.charAt(i);
			if (c == '%') {
				int j = i + 1;
				// A doubled '%%' emits one literal '%' and consumes no argument.
				if (strFormat.charAt(j) == '%') {
					res.append('%');
					i = j; // 두번째 '%'는 건너뜀
				} else {
					// Every other spec consumes the next argument in order, even when no
					// conversion letter follows before the end of the string.
					Object x = aList[nArgIdx++];

					for (; j < max; j++) {
						char c2 = strFormat.charAt(j);
						if (c2 < '0' || c2 > '9') {
							if (c2 == '.') {
								continue;
							}
							break;
						}
					}
					
					// The optional 'u' and 'l' are skipped here and left out of the spec passed
					// to String.format.
					int nModStart = j;
					// C-style 'u' and 'l' are dropped, so "%5.2lf" is rebuilt as "%5.2f" and "%ld"
					// as "%d".
					if (j < max && strFormat.charAt(j) == 'u') {
						j++;
					}
					if (j < max && strFormat.charAt(j) == 'l') {
						j++;
					}
					if (j < max ) {
						char c3 = strFormat.charAt(j);
						j++;

						switch (c3) {
						case 's': 
							x = valueToString(x);
							break;
						case 'f': 
							x = MOMLMisc.toDouble(x.toString());
							break;
						case 'd': 
						case 'x': 
						case 'X': 
						case 'c': 
							x = (int)MOMLMisc.toDouble(x.toString());
							break;
						}

						// Each spec is formatted alone by taking the substring from '%' up to
						// its modifiers, followed by its conversion character.
						res.append(String.format(Locale.US, strFormat.substring(i, nModStart) + c3, x));
					}
					// Sets i to the last consumed character so the next iteration resumes right
					// after the conversion letter.
					i = j - 1;

				}
			} else {
				res.append(c);
			}
		}
		return res.toString();
	}
	
	/**
	 * 문자열에서 특정 문자열을 찾음.
	 */
	public int find(String str, String mask){
		return str.indexOf(mask);
	}
	
	/**
	 * 문자열에서 특정 문자열을 n번째 문자부터 찾음.
	 */
	public int find(String str, String mask, int nStart){
		return str.indexOf(mask, nStart);
	}

	/**
	 * 문자열에서 seperateStr 기준으로 split한 n번째 문자열을 리턴
	 * <br>script) string.split = function(3) 
	 *
	 */
	public String getSplitString(String str, String separateStr, int n){
		// Reports the deprecation to the context, naming split as the replacement, and then
		// returns split's result unchanged.
		getMomlContext().setDeprecatedError("string.getSplitString(3)", "string.split(3)");
		return split(str, separateStr, n);
	}
	

	public int len(String str) {
		return str.length();
	}


	/**
	 * 문자열를 소문자로 변환.
	 */
	public String lower(String a){
		// Locale.US keeps case mapping independent of the device locale, for example around the
		// Turkish dotted and dotless i.
		return a.toLowerCase(Locale.US);
	}

	
	public String replace(String str, String a, String b){
		// Replaces every literal occurrence; String.replace takes no regular expression.
		return str.replace(a, b);
	}
	

	/**
	 * 문자열에서 특정 문자열을 맨 우측부터 찾음.
	 */
	public int reverseFind(String str, String mask){
		return str.lastIndexOf(mask);
	}
	
	/**
	 * 문자열에서 특정 문자열을 n번째 문자부터 역방향으로 찾음.
	 */
	public int reverseFind(String str, String mask, int nStart){
		// Searches backwards from nStart, so reverseFind("abcabc", "bc", 3) returns 1. The result
		// is -1 when there is no match.
		return str.lastIndexOf(mask, nStart);
	}
	
	
	/**
	 * 문자열에서 seperateStr 기준으로 split한 n번째 문자열을 리턴 
	 *
	 */
	public String split(String str, String separateStr, int n){
		// Returns the piece at zero-based index n, so split("a,b,,c", ",", 1) gives "b" and index
		// 2 gives the empty piece between the two commas. An index past the last piece, or a
		// negative one, gives "".
		int nLength = separateStr.length();
		
		// An empty separator treats the whole string as one piece.
		if (nLength == 0) {
			return (n == 0 ? str : "");
		}
		
		String temp = str;
		String result = "";
		int nLevel=0;
		int a;
		while(true){
			
			a = temp.indexOf(separateStr);
			if(a == -1){
				if(nLevel==n)
					result = temp;
				else
					result = "";
				return result;
			}
			
			if(nLevel==n){
				result = temp.substring(0,a);
				return result;
			}
			// Cuts past the separator; once nLevel is incremented, temp begins at piece number
			// nLevel.
			temp = temp.substring(a+nLength);
			
			nLevel++;
			
		}
	}

	/**
	 * 문자열에서 separateStr 기준으로 split한 개수 리턴 
	 *
	 */
	public int splitCount(String str, String separateStr){
		// Counts separators plus one, matching split's indexing: "a,b,,c" with "," gives 4, and a
		// string without the separator, including "", gives 1.
		int nLength = separateStr.length();
		
		if (nLength == 0) {
			return 1;
		}
		
		String temp = str;
		int nLevel=0;
		int a;
		while(true){
			
			nLevel++;
			a = temp.indexOf(separateStr);
			
			if(a == -1){
				break;
			}
			
			temp = temp.substring(a+nLength);
			
		}
		
		return nLevel;
	}
	
	/**
	 * 문자열이 지정한 문자열로 시작하는 여부
	 */
	public boolean starts(String str, String mask){
		return str.startsWith(mask);
	}
	
	/**
	 * 문자열중 지정한 위치로부터 나머지 모두를 추출
	 */
	public String sub(String str, int nStart) {
		// A length of -1 makes the three-argument form run to the end of the string.
		return sub(str, nStart, -1);
	}

	/**
	 * 문자열중 지정한 위치로부터 지정한 길이 만큼 추출
	 */
	public String sub(String str, int nStart, int nLength) {
		// Clamps instead of throwing. A negative start becomes 0, a start at or past the end
		// returns "", and a negative or overlong length runs to the end, so sub("hello", 1, 3)
		// gives "ell" and sub("hello", 3, 10) gives "lo".
		int nStrLength = len(str);

		if (nStart < 0)
			nStart = 0;

		if (nStart >= nStrLength)
			return "";


		if (nLength < 0 || nStrLength < nStart+ nLength)
			nLength = nStrLength- nStart;
		
		return str.substring(nStart, nStart+ nLength);
	}
	
	public double toDouble(String s) {
		// Double.parseDouble ignores surrounding whitespace and throws NumberFormatException on
		// text that is not numeric.
		return Double.parseDouble(s);
	}

	public int toInt(String s) {
		// Parses as a double and then casts, which truncates toward zero: "3.9" gives 3 and "-3.9"
		// gives -3. Values beyond the int range saturate at its bounds.
		return (int)Double.parseDouble(s);
	}

	/**
	 * 문자열를 대문자로 변환.
	 */
	public String upper(String a){
		return a.toUpperCase(Locale.US);
	}
}
