/*
 * Reorders a flat menu list so that each entry comes right after its parent, depth first, and sets
 * isRoot, levelNo and isLeaf along the way. makeRoot and then makeChild move entries out of the
 * source list one level at a time into levelList; wrLeaf and hasChild then walk down from each
 * root to build the result. Entries whose parent is never found stay in the source list and are
 * left out of the result.
 */
package ss.menu;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于 菜单表 数据机构转树接口
 */
public class MenuTree {

	public static List<MenuRunB> make(List<MenuRunB> srcList) {
		List<List<MenuRunB>> levelList = new ArrayList<>();
		makeRoot(srcList, levelList);
		makeChild(srcList, levelList, 1);
		List<MenuRunB> destList = new ArrayList<>();
		wrLeaf(levelList, destList);
		return destList;
	}

	private static void wrLeaf(List<List<MenuRunB>> levelList, List<MenuRunB> descList) {
		List<MenuRunB> list = levelList.get(0);
		for (MenuRunB menu : list) {
			descList.add(menu);
			// isLeaf is true when hasChild finds no entry on level 1 whose parent is this root.
			menu.isLeaf = !hasChild(menu.name, 1, levelList, descList);
		}
	}

	private static boolean hasChild(String pid, int level, List<List<MenuRunB>> levelList, List<MenuRunB> descList) {
		int deep = levelList.size();
		// It recurses only while a deeper level exists, so entries on the deepest level keep the
		// isLeaf value they arrived with.
		boolean continueDo = (deep - 1) > level;
		if (levelList.size() < level + 1) {
			return false;
		}
		List<MenuRunB> list = levelList.get(level);
		boolean isLeaf = false;
		for (MenuRunB menu : list) {
			if (pid.equals(menu.parentName)) {
				// Despite its name, this flag means a child was found.
				isLeaf = true;
				descList.add(menu);
				if (continueDo) {
					menu.isLeaf = !hasChild(menu.name, level + 1, levelList, descList);
				}
			}
		}
		return isLeaf;
	}

	private static void makeChild(List<MenuRunB> srcList, List<List<MenuRunB>> levelList, int level) {
		int do_before = srcList.size();
		List<MenuRunB> list = new ArrayList<>();
		List<MenuRunB> parentList = levelList.get(level - 1);
		for (MenuRunB pmenu : parentList) {
			for (int i = 0; i < srcList.size(); i++) {
				MenuRunB menu = srcList.get(i);
				String pid = menu.parentName;
				// Roots are already gone, and a null parentName counts as blank in makeRoot, so
				// every pid left here is non-null.
				if (pid.equals(pmenu.name)) {
					menu.levelNo = level;
					list.add(menu);
					// Stepping i back after the removal keeps the next element from being skipped.
					srcList.remove(i);
					i--;
				}
			}
		}
		int do_after = srcList.size();
		// A level is added only when it gained entries. Recursion stops once the source is empty
		// or a pass moves nothing, which leaves orphans in srcList.
		if (do_before != do_after) {
			levelList.add(list);
		}
		if (0 == do_after) {
			return;
		}
		if (do_before == do_after) {
			return;
		}
		makeChild(srcList, levelList, level + 1);
	}

	private static void makeRoot(List<MenuRunB> srcList, List<List<MenuRunB>> levelList) {
		List<MenuRunB> list = new ArrayList<>();
		for (int i = 0; i < srcList.size(); i++) {
			MenuRunB menu = srcList.get(i);
			String pid = menu.parentName;
			if (StringUtils.isBlank(pid)) {
				list.add(menu);
				menu.isRoot = true;
				menu.levelNo = 0;
				srcList.remove(i);
				i--;
			}
		}
		// Level 0 is always added, even if empty, because wrLeaf and makeChild read
		// levelList.get(0).
		levelList.add(list);
	}
}
