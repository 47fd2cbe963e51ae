/*
 * Holds one help entry: its code, level, title, display size and HTML content.
 */
package ss.help;

public class HelpB {

	public String md5Code;
	
	public Long level;
	
	public String title; 
	
	public String size;
	
	public String cont;
	
}
