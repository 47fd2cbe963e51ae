/*
 * Passes a servlet request to a dev service over Java RMI. runRmtServ copies the URI, URL, query
 * string, remote host and port, the caller's parameter map and selected session attributes into a
 * RequestImpl. It then looks up the handler bound as serviceControler at the given host and port
 * and returns the DevRmiResultB that handler sends back. startRmi is the serving side: it creates
 * a registry on a port and binds a DevRmiHandler under that same name on 127.0.0.1. The copy
 * helpers move attributes between servlet objects and RequestImpl or SessionImpl.
 */
package ss.dev;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.log.SsLog;
import ss.mon.MemMon;

/**
 * @ClassName SsDev
 * @Note: 作为 dev 服务的 远程调用 方法类
 */
public class SsDev {
	public static final String DEV_isMultipartForm= "wdIsMultipartForm"; //是否上传文件Form模拟表单提交
	public static final String DEV_fileInput= "wdFileInputs"; //"{title:'文件含标题',name:'文件123',value:'文件路径'}"
	
	/**
	 * Shared by every thread; synchronizedMap guards single calls, but iterating the map still
	 * needs a lock on it.
	 */
	public static Map<String, DevRmiResultB> servResultMap=Collections.synchronizedMap(new HashMap<String, DevRmiResultB>());//存放结果
	public static CloseableHttpClient httpClient = null;
	public static List<String> rmiClazzList = new ArrayList<String> ();
	private static final Logger log4j=LogManager.getLogger(SsDev.class);
	
	/**
	 * @Method: runRmtServ 
	 * @Note: 调用远程服务
	 * @param httpReq
	 * @param devHost:dev服务的监听地址
	 * @param devPort:dev服务的监听端口
	 * @return DevRmiResultB
	 */
	public static DevRmiResultB runRmtServ(HttpServletRequest httpReq, String devHost, String devPort, Map<String,String> paramMap) throws Exception {
		
		DevRmiResultB serviceResult = null;
		MemMon m = new MemMon();
		try {
			// Memory monitoring brackets the whole remote call; afterRun sits in finally, so it
			// also runs when the lookup or the call throws.
			m.beforeRun();
			
			RequestImpl httpServletRequestImpl = new RequestImpl();

			httpServletRequestImpl.reqUri = httpReq.getRequestURI();
			httpServletRequestImpl.reqUrl = httpReq.getRequestURL();
			httpServletRequestImpl.queryStr = httpReq.getQueryString();
			httpServletRequestImpl.rmtHost = httpReq.getRemoteHost();
			httpServletRequestImpl.rmtPort = httpReq.getRemotePort();  //设置请求参数

			httpServletRequestImpl.parmMap = paramMap;
			
			// getSession() creates a session if none exists, so there is always a session to read.
			Enumeration<String> ns= httpReq.getSession().getAttributeNames();
			while(ns.hasMoreElements()){
				String k = ns.nextElement();
				Object v = httpReq.getSession().getAttribute(k);
				// Null and non-Serializable values are skipped because RMI marshals the request.
				if( v==null || !(v instanceof Serializable) ){
					continue;
				}
				// Example: an Integer 42 prints as 42 and passes; a String containing a space or
				// slash fails the pattern and is dropped.
				if( v.getClass().getName().startsWith("wd") || v.toString().matches("[0-9a-zA-Z._,]+") ) {
					//只有wd开头类或者是java基本类型才传过去
					httpServletRequestImpl.sessMap.put(k, v);
				}
			}
			
			// The name must match the one startRmi binds; a wrong host or port raises an exception
			// that is logged and rethrown.
			IDevRmiHandler serviceControler = (IDevRmiHandler) Naming.lookup("rmi://"+devHost+":"+devPort+"/serviceControler");

			serviceResult = serviceControler.runServ(httpServletRequestImpl);

		} catch (Exception e) {
			log4j.error("SsDev.runRmtServ() 异常",e);
			throw e;
		}finally {
			m.afterRun(httpReq);
		}
		
		return serviceResult;
	}

	/**
	 * @Method: startRmi 
	 * @Note: 启动 dev 服务
	 * @param port
	 * @return void
	 */
	public static void startRmi(int port){
  		try{
  			IDevRmiHandler serviceControler = new DevRmiHandler();
  			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
  			// Failures are caught below, printed and logged, and none is rethrown.
  			LocateRegistry.createRegistry(port);
  			// bind, unlike rebind, throws AlreadyBoundException when the name is already taken.
  			Naming.bind("rmi://127.0.0.1:"+port+"/serviceControler", serviceControler);
  			SsLog.print("HDDEV监听远程调用服务IP:"+"127.0.0.1"+";端口:"+port+" 绑定成功!");
  		}catch(RemoteException e){
  			SsLog.print("创建远程对象发生异常！");
  			log4j.error("SsDev.startRmi() 异常",e);
  		}catch(AlreadyBoundException e){
  			SsLog.print("发生重复绑定对象异常！");
  			log4j.error("SsDev.startRmi() 异常",e);
  		}catch(MalformedURLException e){
  			SsLog.print("发生URL畸形异常！");
  			log4j.error("SsDev.startRmi() 异常",e);
  		}
	}
	
	/**
	 * @Method: copyImplReqAtr 
	 * @Note: 把实现类的 atrMap 复制到请求
	 * @param from
	 * @param to
	 * @return void
	 */
	public static void copyImplReqAtr(RequestImpl from, HttpServletRequest to){
		// Only keys present in atrMap are copied, each read back through getAttribute.
		Set<String> keySet = from.atrMap.keySet();
		for (String key : keySet) {
			to.setAttribute(key, from.getAttribute(key));
		}
	}
	
	/**
	 * @Method: copyReqAtr 
	 * @Note: 生成 实现类 atrMap
	 * @param from
	 * @param to
	 * @return void
	 */
	public static void copyReqAtr(HttpServletRequest from, RequestImpl to){
		Enumeration<String> names=from.getAttributeNames();
		while(names.hasMoreElements()){
			String key = names.nextElement();
			// A null attribute is not an instance of Serializable, so it is skipped as well.
			if (from.getAttribute(key) instanceof Serializable) { //经rmi传回，容器自身的属性未必可序列化
				to.setAttribute(key, from.getAttribute(key));
			}
		}
	}
	
	/**
	 * @Method: copySessAtr 
	 * @Note: 把session属性复制到实现类
	 * @param from
	 * @param to
	 * @return void
	 */
	public static void copySessAtr(HttpSession from, SessionImpl to){
		
		Enumeration<String> names=from.getAttributeNames();
		while(names.hasMoreElements()){
			String key = names.nextElement();
			
			// Unlike copyReqAtr, this applies no Serializable filter; every session attribute is
			// copied.
			to.setAttribute(key, from.getAttribute(key));
		}


	}
}
