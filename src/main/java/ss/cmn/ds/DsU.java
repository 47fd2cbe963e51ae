/*
 * Small array, map and comparison helpers with no shared state.
 */
package ss.cmn.ds;

import java.lang.reflect.Array;
import java.util.Map;

public class DsU {

	/**
	 * 在数组头部插入元素，返回新数组
	 * 
	 * @param arr 原数组
	 * @param t 插入的元素
	 * @return 新数组
	 */
	public static <T> T[] addArrInFst(T[] arr, T t) {
		// The new array has the runtime component type of arr, so [a, b] with x gives a new array
		// [x, a, b] of the same type.
		@SuppressWarnings("unchecked")
		T[] newArr = (T[])Array.newInstance(arr.getClass().getComponentType(), arr.length + 1);
		// 原数组整体后移一位
		System.arraycopy(arr, 0, newArr, 1, arr.length);
		newArr[0] = t;
		return newArr;
	}
	
	public static String[] toStrArr(String ...strs) {
		// Varargs hand back the array the caller built, or the array it passed in directly.
		return strs;
	}
	
	public static<V, K> Map.Entry<K, V> rdMapByIdx(Map<K, V> map, int index) {
		// Positions follow the map's iteration order, for example insertion order for a
		// LinkedHashMap. Each call walks from the start, and an index below 0 or past the end
		// returns null.
		int i = 0;
		for (Map.Entry<K, V> entryObject : map.entrySet()) {
			if (i == index) {// 当下标到达要查找的下标，返回结果
				return entryObject;
			}
			i++;
		}
		return null;
	}
    /**
     * 对象间的基本比较，用于行数据变化的判断，仅作简单判断
     * 新旧值为null、"null" 被判断为相等；
     * 但"null" 与 "null，" 被判定为不相等
     *
     * @param leftValue  左值
     * @param rightValue 右值
     * @return true:新旧内容相等
     */
    public static boolean isEqualByObj(Object leftValue, Object rightValue) {
        leftValue = "null".equals(leftValue) ? null : leftValue;
        rightValue = "null".equals(rightValue) ? null : rightValue;

        boolean equal;

        if (leftValue == null && rightValue == null) {
            equal = true;
        } else if (noNull(leftValue, rightValue)) {
            // If either side is a String, both are compared by trimmed toString, so " 1 " equals
            // Integer 1; otherwise the left value's equals decides.
            if (isStr(leftValue, rightValue)) {
                equal = leftValue.toString().trim().equals(rightValue.toString().trim());
            } else {
                equal = leftValue.equals(rightValue);
            }
        } else {
            equal = false;
        }

        return equal;
    }

    private static boolean noNull(Object leftValue, Object rightValue) {
        return leftValue != null && rightValue != null;
    }

    private static boolean isStr(Object leftValue, Object rightValue) {
        return (leftValue instanceof String) || (rightValue instanceof String);
    }

}
