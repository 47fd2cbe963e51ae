/*
 * Calls static methods of env.home.HomeHandler, found by reflection at each call, so there is no
 * compile-time link to that class. Any failure, such as a missing class or method or an exception
 * thrown by the call, is logged and treated as an empty result.
 */
package ss.home;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HomeU {
	private static final Logger log4j = LogManager.getLogger(HomeU.class);
	public static boolean hasXz(long wdyhid) {
		try {
			Class<?> c = Class.forName("env.home.HomeHandler");
			Method m = c.getMethod("hasXz", long.class);
			// A null target requires hasXz to be static, and the long argument is boxed.
			Object r = m.invoke(null, wdyhid);
			if (r == null)
				return false;
			// A non-Boolean result throws ClassCastException, which is caught below and yields
			// false.
			return (boolean) r;
		} catch (Exception e) {
			log4j.error("HomeU.hasXz( 异常", e);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> loadXzList(long wdyhid) {
		List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
		try {
			Class<?> c = Class.forName("env.home.HomeHandler");
			Method m = c.getMethod("loadXzList", Long.class, Long.class);
			// The second Long argument is passed as null.
			Object r = m.invoke(null, wdyhid, null);
			if (r == null)
				return result;
			// The cast is unchecked, so element types are not verified here.
			return (List<Map<String, Object>>) r;
		} catch (Exception e) {
			log4j.error("HomeU.loadXzList() 异常", e);
		}
		return result;
	}

}
