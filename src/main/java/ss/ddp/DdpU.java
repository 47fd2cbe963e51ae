/*
 * Turns a request parameter holding a JSON array into the set of ID values it lists.
 */
package ss.ddp;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DdpU {
	private static final Logger log4j=LogManager.getLogger(DdpU.class);
	public static Set<String> rdDdpIdSet(String name,HttpServletRequest request){
		String json = request.getParameter(name);
		// A missing parameter or JSON that is not an array throws here.
		JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
		// Non-objects, objects without ID and non-primitive IDs are dropped; numbers become
		// strings, so [{"ID":7},{"ID":"7"},3] yields {"7"}.
		return StreamSupport.stream(arr.spliterator(), false)
				.filter(e->e.isJsonObject())
				.map(e->e.getAsJsonObject())
				.filter(e->e.has(DdpC.DDP_idName))
				.map(e->e.get(DdpC.DDP_idName))
				.filter(e->e.isJsonPrimitive())
				.map(e->e.getAsString())
				.collect(Collectors.toSet());
	}
}
