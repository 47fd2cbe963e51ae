/*
 * Carries a device's id and token plus a form-check flag that starts false.
 */
package ss.user;

/**
 * 设备运行BO.
 */
public class UserDevRunB {

	/**
	 *  设备标识
	 */
	public String id;
	
	public String token;
	
	public boolean isFormChk = false;
	
}
