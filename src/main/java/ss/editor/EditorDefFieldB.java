/*
 * Serializable name and description of one custom template field.
 */
package ss.editor;

import java.io.Serializable;

public class EditorDefFieldB implements Serializable{
	
	private static final long serialVersionUID = -363684800105831812L;

	public String name;
	
	public String desc;
}
