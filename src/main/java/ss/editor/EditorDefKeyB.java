/*
 * Serializable custom template keyword: its name, description and codebook.
 */
package ss.editor;

import java.io.Serializable;

public class EditorDefKeyB implements Serializable{
	
	private static final long serialVersionUID = -2211861532894215790L;

	public String name;
	
	public String desc;
	
	public String codebook;
}
