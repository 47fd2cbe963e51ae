/*
 * Menu group whose members are kept in a LinkedHashMap, so iteration follows insertion order.
 */
package ss.menu;

import java.util.LinkedHashMap;

public class MenuGrpB {

	public String groupId;
	public String name;

	public LinkedHashMap<String, MenuMbrB> members;

	public MenuGrpB(String groupId, String name) {
		this.members = new LinkedHashMap<>();
		this.groupId = groupId;
		this.name = name;
	}
}
