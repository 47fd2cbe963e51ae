/*
 * Mutable data holder with only public fields and no methods.
 */
package ss.home;

public class DesktopPageB {

public int col=0,row=0,size_x,size_y;
/**
 * Boxed Long, so id is null until assigned, unlike the ints.
 */
public Long id;
public String initurl;

}
