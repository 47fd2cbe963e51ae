/*
 * Base for services, holding the servlet, request and response, plus a lazily fetched writer and
 * database connection. fetchDba opens a connection once and reuses it afterwards. commit is
 * skipped when byServ is set, while rollback and close act whenever a connection exists.
 * wrJsonByResp serializes data with Gson, writes it and closes the writer, so it has to be the
 * last write to the response.
 */
package ss.serv;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.db.Db;

public class Serv {
  
  public HttpServlet servlet;
  public HttpServletRequest req;
  public HttpServletResponse resp;
  
  public boolean   isRmt=false; //是否远程服务
  public Writer writer=null;
  public Db  dba=null;
  public boolean byServ=false; //是否从其他服务接入的局部事务 
  
  private final static Logger log4j= LogManager.getLogger(Serv.class);
  
  public final Writer fetchWriter() {
    // If getWriter fails, the error is logged and null is returned. writer stays null, so the next
    // call tries again.
    if (writer == null) {
      try {
        writer= resp.getWriter();
      } catch (IOException e) {
				log4j.error("Serv.fetchWriter() 异常", e);
      }
    }
    return writer;
  }
  
  public void   wrJsonByResp(Object data) {
    
    // Content type and encoding are set before fetchWriter, because the servlet API ignores the
    // character encoding once getWriter has been called.
    resp.setContentType(RespC.RESP_contType);  
    resp.setCharacterEncoding("UTF-8");
    
    String json= new Gson().toJson(data);
    this.fetchWriter();
    try {
      this.writer.write(json);
      this.writer.close();
    } catch (IOException e) {
			log4j.error("Serv.wrJsonByResp() 异常", e);
    } finally {
      try {
        resp.flushBuffer();
      } catch (IOException e) {
				log4j.error("Serv.wrJsonByResp( 异常", e);
      }
    }
  }
  
  public final  Db     fetchDba() {
    if (dba != null) {
      return dba;
    }
    try {
      // On failure dba stays null and null is returned, so the next call tries again.
      dba= Db.makeConn();
    } catch (Exception e) {
				log4j.error("Serv.fetchDba() 异常", e);
    }
    return dba;
  }
  
  public final  void  commit() throws SQLException {
    // When byServ is true the transaction was joined from another service, so the commit is left
    // to that service.
    if (!byServ && dba != null) {
      dba.commit();
    }
  }
  
  public final  void  rollback() throws SQLException {
    if (dba != null) {
      dba.rollback();
    }
  }
  
  public final  void  close() {
    if (dba != null) {
      dba.close();
    }
  }

  /**
   * 首页组件的装载服务（页面名_load），由子类覆盖；缺省没有要转向的页面
   */
  public String load() throws Exception {
    return null;
  }
  

}
