/*
 * Menu groups, each with a numeric group code, a menu-name prefix and an action prefix. toSelf
 * maps a code back to its constant.
 */
package ss.menu;

import java.util.stream.Stream;

import ss.cmn.lambda.LambdaFunction;

public enum MenuCatE {

	sys(8, "menu", "sys"),

	main(1, "menu", "search"),

	start(2, "start", "add"),

	search(3, "search", "search"),

	// 个人
	phome(5, "personal", "pers");

	/**
	 * CDZId
	 */
	public final int code;

	/**
	 * 名称前缀
	 */
	public final String name;

	/**
	 * 动作的前缀
	 */
	public final String funcName;

	/**
	 * The field name is separate from Enum.name(): main.name is "menu" while main.name() is
	 * "main".
	 */
	MenuCatE(int cdzId, String menuPrefix, String functionName) {
		this.code = cdzId;
		this.name = menuPrefix;
		this.funcName = functionName;
	}

	/**
	 * Searches the constants in order. toSelf(5) gives phome. An unused code such as 4 throws
	 * IllegalArgumentException.
	 */
	public static MenuCatE toSelf(int cdzId) {
		return Stream.of(values())
				.filter(LambdaFunction.intEqual(cdzId, e -> e.code))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("没找到菜单组: " + cdzId));
	}
}
