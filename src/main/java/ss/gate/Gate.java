/*
 * Contract for a gate controller: initialise, open or close by code, detect outgoing direction,
 * build result text and send plate photos.
 */
package ss.gate;

public interface Gate {

    public boolean sendPhoto(String plate,String file);
    
    public boolean init();

    public boolean isOutDirection(String code);
    
	public String getOpenResult(boolean result,String code);
	
	public boolean open(String code);
	
	public boolean close(String code);
}
