/*
 * Holds the XSS settings as public string lists. UrlFilter reads only urlBlacklist and
 * urlWhitelist, matching each entry as a full regex against the request URI.
 */
package ss.xss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XssB implements Serializable {
	private static final long serialVersionUID = 3087375314652293376L;

	public List<String> urlBlacklist = new ArrayList<String>();
	
	public List<String> urlWhitelist = new ArrayList<String>();
	
	public List<String> parmWhitelist = new ArrayList<String>();
	
	public List<String> charWhitelist = new ArrayList<String>();
	
	public List<String[]> charConvList = new ArrayList<String[]>();
	
	public List<String> htmlCharList = new ArrayList<String>();
}
