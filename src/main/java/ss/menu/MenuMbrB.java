/*
 * Menu member holding its id, display name, url and owning group id.
 */
package ss.menu;

public class MenuMbrB {

	public String groupId;
	public String memberId;
	public String name;
	public String url;

	/**
	 * The arguments come in the order id, name, url, groupId, which differs from the field order.
	 */
	public MenuMbrB(String id, String name, String url, String groupId) {
		this.memberId = id;
		this.name = name;
		this.url = url;
		this.groupId = groupId;
	}

}
