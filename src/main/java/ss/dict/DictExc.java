/*
 * Checked exception whose message is the dictionary name prefixed with "dictionary fail: ".
 */
package ss.dict;

/**
 * @ClassName DictExc
 * @Note:字典异常
 *
 */
public class DictExc extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public DictExc(String dictionary){
		super("dictionary fail: "+dictionary);
	}

}
