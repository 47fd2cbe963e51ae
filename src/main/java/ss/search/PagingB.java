/*
 * Mutable paging state holding page number, rows per page and total row count, defaulting to page
 * 1, 10 rows per page and a total of 0.
 */
package ss.search;

public class PagingB {
  
  public int pageNo=1;
  public int rowNumPer=10;
  /**
   * The total is a long while the page fields are int.
   */
  public long rowNum=0;
  
  
  
  public int getPageNo() {
    return pageNo;
  }
  public void setPageNo(int no) {
    pageNo=no;
  }
  public int getRowNumPer() {
    return rowNumPer;
  }
  public void setRowNumPer(int no) {
    rowNumPer=no;
  }
  public long getRowNum() {
    return rowNum;
  }
  public void setRowNum(long no) {
    rowNum=no;
  }

}
