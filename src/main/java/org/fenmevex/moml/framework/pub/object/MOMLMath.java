/*
 * Exposes arithmetic and trigonometry to scripts as the "math" API. Every argument passes through
 * toNumber, so scripts may pass strings, boxed numbers or null, and results come back as doubles,
 * except that nearInt and rand return integers. The degree-based functions convert with toRadian
 * or toDegree and pass their result through roundValue, which snaps a value lying a hair away from
 * a multiple of 0.01 back onto it. getObjectApiInfo lists the callable names and their argument
 * counts once in a static cache.
 */
package org.fenmevex.moml.framework.pub.object;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLMath extends DeviceBase {
    
    public static final String CLASS_NAME = MOMLMath.class.getName();
    
    
    /**
     * object api 정보
     */
    public static ObjectApiInfo objApiInfo = null;
    
    /**
     * 생성자
     * @param momlContext moml context
     */
    public MOMLMath(MOMLContext momlContext) {
        super(momlContext);
    }
    
    /**
    * 소수점 이하 2자리까지로 떨어지는 값의 실수 오차를 보정한다.
    */
    private static double roundValue(double src) {
        // Adds 1E-10 so a value just below a multiple of 0.01 crosses it, scales by a million and
        // truncates to int; the scaled value is returned only when that int is divisible by 10000.
        // Example: 0.49999999999999994 gives i = 500000, which divides evenly, so 0.5 is returned;
        // 0.123456 gives i = 123456, which does not, so the input comes back unchanged.
        double adjustment = 1E-10;
        int i = (int)((src + adjustment) * 1000000);
        if(i == (i / 10000) * 10000) {
            // A tiny input such as cos of 90 degrees, about 6.1E-17, gives i = 0, which passes the
            // check, so the result becomes exactly 0.0.
            src = (double)i / 1000000;
        }

        return src;
        
    }
    
    private static double toNumber(Object num) {
        double value = 0;
        if(num == null) {
            value = 0;
        } else if(num instanceof String){
            value = MOMLMisc.toDouble((String)num);
        } else if(num instanceof Double){
            value = (Double)num;
        } else if(num instanceof Float){
            value = (float)num;
        } else if(num instanceof Integer){
            value = (int)num;
        } else {
            value = MOMLMisc.toDouble(num.toString());
        }
        
        return value;
    }
    
    /**
     * ObjectApiInfo 를 resurn 한다.
     *  
     */
    public static ObjectApiInfo getObjectApiInfo() {
        // Built once and cached in the public static field; each entry's integer matches the Java
        // method's parameter count, for example 2 for atan2 and 0 for pi.
        if (objApiInfo == null) {
            objApiInfo = ObjectApiInfo.createObjectApiInfo("math",  //api 이름
                    "1.1.2",
                    "1.0.6",
                    "",
                    MOMLMath.class.getSuperclass());
            
            objApiInfo.registerMethod("abs", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("num", null, 1, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("floor", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("ceil", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("nearInt", null, 1, "1.1.2", "1.1.2", "");

            objApiInfo.registerMethod("add", null, 2, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("sub", null, 2, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("mul", null, 2, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("div", null, 2, "1.0.6", "1.0.6", "");

            objApiInfo.registerMethod("rem", null, 2, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("mod", null, 2, "1.0.6", "1.0.6", "");
            objApiInfo.registerMethod("sin", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("cos", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("tan", null, 1, "1.1.2", "1.1.2", "");

            objApiInfo.registerMethod("asin", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("acos", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("atan", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("atan2", null, 2, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("pi", null, 0, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("toRadian", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("toDegree", null, 1, "1.1.2", "1.1.2", "");

            objApiInfo.registerMethod("sind", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("cosd", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("tand", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("asind", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("acosd", null, 1, "1.1.2", "1.1.2", "");
            
            objApiInfo.registerMethod("atand", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("atan2d", null, 2, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("rand", null, 1, "1.1.2", "1.1.2", "");

            objApiInfo.registerMethod("min", null, 2, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("max", null, 2, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("pow", null, 2, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("sqrt", null, 1, "1.1.2", "1.1.2", "");

            objApiInfo.registerMethod("log", null, 1, "1.1.2", "1.1.2", "");
            objApiInfo.registerMethod("log10", null, 1, "1.1.2", "1.1.2", "");
        }
        return objApiInfo;
    }
    
    /**
     * 절대값을 구한다. Math.abs()
     * @param num 실수나 숫자 문자열
     * @return 절대값 (실수)
     */
    public double abs(Object num) {
        return Math.abs(toNumber(num));
    }
    
    /**
     * 아크 코사인 함수. Math.acos()
     * @param num 실수나 숫자 문자열
     * @return radian 값
     */
    public double acos(Object num) {
        return Math.acos(toNumber(num));
    }
    
    /**
     * 아크 코사인 값을 도(degree) 단위로 얻는다. 
     * @param num  실수나 숫자 문자열
     * @return degree 값
     */
    public double acosd(Object num) {
        // The radian result is boxed into toDegree, which already rounds, and roundValue runs
        // again; a snapped value passes through unchanged, so acosd(0.5) gives 60.0.
        return roundValue(toDegree(Math.acos(toNumber(num))));
    }
    
    /**
     * 덧셈
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 + num2
     */
    public double add(Object num1, Object num2) {
        // Both operands go through toNumber, so add(2, null) returns 2.0.
        return toNumber(num1) + toNumber(num2);
    }
    
    /**
     * 아크 사인 함수. Math.asin()
     * @param num  실수나 숫자 문자열
     * @return radian 값
     */
    public double asin(Object num) {
        return  Math.asin(toNumber(num));
    }
    
    /**
     * 아크 사인 값을 도(degree) 값으로 얻는다. 
     * @param num  실수나 숫자 문자열
     * @return degree 값
     */
    public double asind(Object num) {
        return roundValue(toDegree(Math.asin(toNumber(num))));
    }
    
    /**
     * 아크 탄젠트 함수. Math.atan()
     * @param num  실수나 숫자 문자열
     * @return radian 값
     */
    public double atan(Object num) {
        return Math.atan(toNumber(num));
    }
    
    /**
     * 두 수에 대한 아크 탄젠트 함수. Math.atan2()
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return  두 수에 대한 Math.atan2()
     */
    public double atan2(Object num1, Object num2) {
        // The first argument is y and the second is x, in the same order as Math.atan2.
        return Math.atan2(toNumber(num1), toNumber(num2));
    }

    
    /**
     * 두 수에 대한 아크 탄젠트 함수를 도(degree) 단위로 얻는다. 
     * @param y  실수나 숫자 문자열
     * @param x  실수나 숫자 문자열
     * @return  두 수에 대한 아크 탄젠트 degree 값
     */
    public double atan2d(Object y, Object x) {
        // Returns degrees in the range -180 to 180 that depends on both signs, so atan2d(1, -1)
        // yields 135.0 after rounding.
        return roundValue(toDegree(Math.atan2(toNumber(y), toNumber(x))));
    }

    
    /**
     * 아크 탄젠트 값을 도(degree) 단위로 얻는다.
     * @param num  실수나 숫자 문자열
     * @return degree 값
     */
    public double atand(Object num) {
        return roundValue(toDegree(Math.atan(toNumber(num))));
    }
    
    /**
     * 주어진 수의 올림값 반환. Math.ceil()
     * @param num  실수나 숫자 문자열
     * @return Math.ceil()
     */
    public double ceil(Object num) {
        return Math.ceil(toNumber(num));
    }
    
    /**
     * 코사인 함수
     * @param rad 실수나 숫자 문자열 (radian)
     * @return 코사인 값
     */
    public double cos(Object rad) {
        return Math.cos(toNumber(rad));
    }
    
    /**
     * 코사인 함수
     * @param deg 실수나 숫자 문자열 (degree)
     * @return 코사인 값
     */
    public double cosd(Object deg) {
        // toRadian does not round, so only the cosine is rounded: cosd(90) is about 6.1E-17 before
        // roundValue and exactly 0.0 after it.
        return roundValue(Math.cos(toRadian(deg)));
    }
    
    /**
     * 나눗셈
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 / num2
     */
    public double div(Object num1, Object num2) {
        // This is plain double division, so a zero or null divisor yields Infinity or NaN rather
        // than an exception.
        return toNumber(num1) / toNumber(num2);
    }
    
    /**
     * 주어진 수의 내림값을 반환. Math.floor()
     * @param num  실수나 숫자 문자열
     * @return Math.floor()
     */
    public double floor(Object num) {
        return Math.floor(toNumber(num));
    }

    @Override
    public String getDefaultName() {
        return "math";
    }
    
    /**
     * 자연로그. Math.log()
     * @param num 실수나 숫자 문자열
     * @return Math.log()
     */
    public double log(Object num) {
        // A zero or null argument gives -Infinity and a negative one gives NaN, with no exception.
        return Math.log(toNumber(num));
    }
    
    /**
     * 상용로그. Math.log10()
     * @param num 실수나 숫자 문자열
     * @return Math.log10()
     */
    public double log10(Object num) {
        return Math.log10(toNumber(num));
    }

    
    /**
     * 두 수 중 큰 숫자를 반환. Math.max()
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return Math.max()
     */
    public double max(Object num1, Object num2) {
        return Math.max(toNumber(num1), toNumber(num2));
    }
    
    /**
     * 두 수 중 작은 숫자를 반환. Math.min()
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return Math.min()
     */
    public double min(Object num1, Object num2) {
        return Math.min(toNumber(num1), toNumber(num2));
    }
    
    /**
     * 나머지
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 % num2
     */
    public double mod(Object num1, Object num2) {
        // Java's % on doubles keeps the sign of the dividend, so mod(-7, 3) is -1.0.
        return toNumber(num1) % toNumber(num2);
    }
    
    /**
     * 곱셈
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 * num2
     */
    public double mul(Object num1, Object num2) {
        return toNumber(num1) * toNumber(num2);
    }
    
    /**
     * 반올림값 정수 반환. Math.round()
     * @return Math.round()
     */
    public int nearInt(Object num) {
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2, and the long result
        // is then narrowed to int.
        return (int)Math.round(toNumber(num));
    }
    
    /**
     * 주어진 수의 부호를 바꾸어 반환
     * @param num 실수나 숫자 스트링
     * @return -num
     */
    public double neg(Object num) {
        // A null argument becomes 0, so the result is -0.0.
        return -toNumber(num);
    }
    
    /**
     * 주어진 수를 숫자로 반환
     * @param num 실수나 숫자 스트링
     * @return 숫자 값
     */
    public double num(Object num) {
        return toNumber(num);
    }
    
    
    /**
     * 원주율 값을 반환.
     * 원주율은 원 둘레를 지름으로 나눈 값이다. (3.141592653589793) 이다.
     * @return Math.PI
     */
    public double pi() {
        return Math.PI;
    }
    
    /**
     * 제곱승. Math.pow()
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return Math.pow()
     */
    public double pow(Object num1, Object num2) {
        return Math.pow(toNumber(num1), toNumber(num2));
    }
    
    /**
     * 랜덤값을 반환한다. 0 <= Math.random() < 1.0
     * @param max  최대값
     * @return  랜덤값
     */
    public long rand(long max) {
        // Math.random() is below 1.0, so for a positive max the truncated result lies between 0
        // and max - 1: rand(10) returns 0 through 9, and rand(0) always returns 0.
        return (long)(Math.random() * max);
    }
    
    /**
     * 나머지
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 % num2
     */
    public double rem(Object num1, Object num2) {
        // Delegates to mod, so it gives the same sign-of-dividend result.
        return mod(num1, num2);
    }
    
    /**
     * 사인 함수
     * @param rad  실수나 숫자 문자열(radian)
     * @return 사인 값
     */
    public double sin(Object rad) {
        return  Math.sin(toNumber(rad));
    }
    
    /**
     * 사인 함수
     * @param deg  실수나 숫자 문자열(degree)
     * @return 사인 값
     */
    public double sind(Object deg) {
        // sind(30) computes about 0.49999999999999994, and roundValue returns 0.5.
        return roundValue(Math.sin(toRadian(deg)));
    }
    
    /**
     * 제곱근 . Math.sqrt()
     * @param num 실수나 숫자 문자열
     * @return Math.sqrt()
     */
    public double sqrt(Object num) {
        return Math.sqrt(toNumber(num));
    }
    
    /**
     * 뺄셈
     * @param num1 실수나 숫자 문자열
     * @param num2 실수나 숫자 문자열
     * @return num1 - num2
     */
    public double sub(Object num1, Object num2) {
        return toNumber(num1) - toNumber(num2);
    }
    
    /**
     * Math.tan()
     * @param rad  실수나 숫자 문자열(Radian)
     * @return  Math.tan()
     */
    public double tan(Object rad) {
        return Math.tan(toNumber(rad));
    }
    
    /**
     * 탄젠트 함수
     * @param deg  실수나 숫자 문자열(degree)
     * @return  탄젠트 값
     */
    public double tand(Object deg) {
        // tand(45) computes about 0.9999999999999999, and roundValue returns 1.0.
        return roundValue(Math.tan(toRadian(deg)));
    }
    
    /**
     * radian 값을 degree 값으로 변환한다. 
     * @param rad 실수나 숫자 문자열
     * @return degree 값
     */
    public double toDegree(Object rad) {
        // Rounded here as well, so a converted angle that sits just off a multiple of 0.01 degrees
        // is snapped; toDegree(pi) gives 180.0.
        return  roundValue(180.0 / Math.PI * toNumber(rad));
    }
    
    /**
     * degree 값을 radian 값으로 변환한다. 
     * @param deg 실수나 숫자 문자열
     * @return radian 값
     */
    public double toRadian(Object deg) {
        // Left unrounded; sind, cosd and tand feed this value straight into Math.sin, Math.cos or
        // Math.tan.
        return Math.PI / 180.0 * toNumber(deg);
    }
}
