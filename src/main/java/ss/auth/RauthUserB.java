/*
 * Snapshot of the permission-relevant identity of the original logged-in user: person, department,
 * category and role ids, used by the RauthU checks.
 */
package ss.auth;

import jakarta.servlet.http.HttpSession;

import java.util.Set;

import ss.user.UserRunB;

/**
 * 数据权限用户
 */
public class RauthUserB {
	public long ryid;
	public Long bmid;
	public int rylbm;
	public Set<Long> roleSet;

	/**
	 * Requires the session attribute ssOrigUser; without it the constructor throws
	 * NullPointerException. roleSet is kept as the session's set, not a copy.
	 */
	public RauthUserB(HttpSession session) {
		UserRunB ry = (UserRunB) session.getAttribute("ssOrigUser");
		this.ryid = ry.ryid;
		this.bmid = ry.bmid;
		this.rylbm = ry.rylbm;
		this.roleSet = (Set<Long>) session.getAttribute("wd.RoleSet");
	}
}
