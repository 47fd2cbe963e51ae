/*
 * Plain holder of a page's fit-height, width and row layout settings.
 */
package ss.page;

public class FithParmB {
	public boolean isFith=false;
	public boolean titlePlayable=false;
	public int width=0;
	public int maxHeight=0;
	public int minHeight=0;
	public boolean isList=false;
	public String rowType;
	public int rowHeight=0;
}
