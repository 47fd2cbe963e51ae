/*
 * Serializable menu entry with public fields. The constructor defaults to number 0, dev 1
 * (MenuC.DEV_all), group MenuCatE.main, no play filter and not a dialog.
 */
package ss.menu;

import java.io.Serializable;

public class MenuB implements Serializable {

	private static final long serialVersionUID = -6684897090156424324L;

	public int no;
	public int dev;
	public MenuCatE grpE;
	public String playFilter;
	public String name;

	/**
	 * 业务名
	 */
	public String bizName;
	public String servName;
	public String parm;
	public String dest;
	public boolean isDlg;
	public String desc;
	public String playDesc;
	public String parentName;

	public MenuB() {
		no = 0;
		dev = 1;
		grpE = MenuCatE.main;
		playFilter = null;
		isDlg = false;
	}
}
