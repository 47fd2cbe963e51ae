/*
 * Form module constants: the form JSP directory and the two form type codes 41 and 51.
 */
package ss.form;

public class FormC {
  public static final String Form_jspDir = "page/form/";

  public static final int
  FORM_prtType = 41,
  FORM_bgType = 51;
}
