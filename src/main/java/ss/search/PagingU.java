/*
 * Builds a PagingB from the request parameters pageNo, rowNumPer and rowNum, replacing each
 * default only when its parameter is present.
 */
package ss.search;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PagingU {
  
  private static final Logger log4j= LogManager.getLogger(PagingU.class);

  public static PagingB rdPagingByReq(HttpServletRequest request) {
    PagingB paging= new PagingB();
    
    String valStr;  int val;  long val2;
    
    valStr= request.getParameter("pageNo");
    if (valStr != null) {
      // A present but empty or non-numeric value makes parseInt throw NumberFormatException to the
      // caller. No range check is done, so zero or negative values are kept as given.
      val= Integer.parseInt(valStr);
      paging.pageNo= val;
    }
    
    valStr= request.getParameter("rowNumPer");
    if (valStr != null) {
      val= Integer.parseInt(valStr);
      paging.rowNumPer= val;
    }
    
    valStr= request.getParameter("rowNum");
    if (valStr != null) {
      val2= Long.parseLong(valStr);
      paging.rowNum= val2;
    }
    
    return paging;
  }

}
