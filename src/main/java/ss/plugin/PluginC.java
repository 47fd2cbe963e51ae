/*
 * Integer plugin type codes: 1 marks the home page and 2 marks a site.
 */
package ss.plugin;

public class PluginC {

  public final static int PTYPE_home = 1; //首页
  public final static int PTYPE_site = 2; //站点

}
