/*
 * Shared FTP constants: two type tags, an extension regex, and size, idle-seconds and buffer
 * limits.
 */
package ss.ftp;

public class FtpC {
  /**
   * FTP_noExt matches a whole name ending in one of these extensions, in any letter case.
   */
  public final static String
  FTP_imgType = "img",
  FTP_UEditorType = "UEditor",
  FTP_noExt = "(?i).*\\.(jsp|jspx|html|htm|php|asp|aspx)";

  /**
   * 1G
   */
  public final static int
  FTP_maxSize = 1024*1024*1024,
  FTP_idleDu = 300,                 //SECONDS
  FTP_bufSize = 1024*40;
}
