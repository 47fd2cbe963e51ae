/*
 * Passes a request received over RMI on to the local HTTP service at the dev port, then returns
 * the result object kept for it in the shared SsDev.servResultMap. Each call makes a fresh UUID
 * key, stores a DevRmiResultB holding the request under it, and sends that key along with the
 * parameters. The request goes as a multipart form with optional files, or as a URL-encoded form
 * when no multipart marker is present. Once the post returns, or fails, the entry is taken out of
 * the map and returned.
 */
package ss.dev;

import base.SsC;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.str.StrUuid;
import ss.log.SsLog;

public class DevRmiHandler extends UnicastRemoteObject implements IDevRmiHandler{
	
	private static final long serialVersionUID = 1L;
	private static final Logger log4j=LogManager.getLogger(DevRmiHandler.class);
	
	/**
	 * Parameter names that multipart mode puts in the URL query string rather than in the body;
	 * form mode ignores this set.
	 */
	private static final Set<String> appKeySet = new HashSet<String>();
    static {
    	appKeySet.add("ssServ");
    	appKeySet.add("ssDest");
    	appKeySet.add("ssIsDemo");
    	appKeySet.add(DevC.DEV_pageUrl);
    	appKeySet.add(DevC.DEV_forceSess);
    	appKeySet.add(DevC.REQ_key);
    }
    
    /**
    	调用远程的服务
	*/
	@Override
	public DevRmiResultB runServ(RequestImpl request){
		// Shared client owned by SsDev; it is not closed here, so later calls reuse it.
		CloseableHttpClient httpclient = SsDev.httpClient;
		// Every appended parameter starts with "&", so the query begins "?&".
		StringBuilder url = new StringBuilder("http://127.0.0.1:"+SsC.DEV_httpPort+"/service?");
		SsLog.print("dev监听地址："+url);
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		
		//key
		String requestKey = StrUuid.makeUuid();

		try {
			//存放结果
			SsDev.servResultMap.put(requestKey, new DevRmiResultB());
			SsDev.servResultMap.get(requestKey).req = request; //设置请求

	        Map<?,?> map = request.parmMap;
	        Set<?> keSet = map.entrySet();
	        
	        // Only the key's presence selects multipart; its value is never read.
	        Object wdIsMultipartFormObject = map.get(SsDev.DEV_isMultipartForm);
	        if ( wdIsMultipartFormObject != null ) {
	        	//文件上传用这个，http需要另用
	        	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	        	builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE );
	            builder.setCharset(StandardCharsets.UTF_8);//设置请求的编码格式
	        	for (Iterator<?> it = keSet.iterator(); it.hasNext();) {
	        		Map.Entry<?,?> me = (Map.Entry<?,?>)it.next();
		            Object ok=me.getKey();
		            Object ov=me.getValue();
		 
		 			// The marker and the file descriptor are control keys, so they are not sent as
		 			// text parts.
		 			if(ok.equals(SsDev.DEV_isMultipartForm) || ok.equals(SsDev.DEV_fileInput)) {
		 				continue;
		 			}
		 			
		            // Values are made into an array, so "a" becomes {"a"}, and a two-element
		            // String[] gives two parts with the same name.
		            String[] value=new String[1];
		            if(ov instanceof String[]){
		                value=(String[])ov;
		            }else{
		                value[0]=ov.toString();
		            }
		            
		            for(String  val:value){
		            	//小应用、是否demo、稍侯跳转等参数放地址后边
		            	String keyStr = ok.toString();
		            	// App keys are URL-encoded as UTF-8, and all other keys become plain-text
		            	// body parts.
		            	if(appKeySet.contains(keyStr)) {
			                url.append("&").append(keyStr).append("=").append(URLEncoder.encode(val, StandardCharsets.UTF_8));
		            	}else {
		            		builder.addPart(keyStr,new StringBody(val,ContentType.DEFAULT_TEXT));
			            }
		            }
		        }
	        	
	        	// In multipart mode the request key travels in the query string; in form mode it
	        	// goes in the body.
	        	url.append("&").append(DevC.REQ_key).append("=").append(requestKey);
	        	
	        	Object wdFileInputsValueObj = map.get(SsDev.DEV_fileInput);
	        	String wdFileInputsValue = null;
	        	if( wdFileInputsValueObj != null ) {
	        		//上传文件描述可能是字符串或字符串数组
	        		if( wdFileInputsValueObj.getClass().getName().equals("java.lang.String") ) {
	        			wdFileInputsValue = (String) wdFileInputsValueObj;
	        		}else {
	        			wdFileInputsValue = ((String[]) wdFileInputsValueObj)[0];
	        		}
	        	}
	        	
	        	if( StringUtils.isNotBlank(wdFileInputsValue) ) {
	        		//替换\为/
	        		wdFileInputsValue = wdFileInputsValue.replaceAll("\\\\", "/");
	        		//转数组
	        		JsonArray jsonArray = JsonParser.parseString(wdFileInputsValue).getAsJsonArray();
	        		SsLog.print("jsonArray:"+jsonArray+"--jsonArray.size:"+jsonArray.size());
	        		
	        		for (int i = 0; i < jsonArray.size(); i++) {
	        			JsonObject jsonObject = (JsonObject) jsonArray.get(i);
	        			String inputName = jsonObject.get("name").getAsString();
	        			String filePath = jsonObject.get("value").getAsString();
	        			
	        			File file = new File(filePath);
	        			
	        			FileBody fileBody = new FileBody(file);
	        			
	        			builder.addPart(inputName,fileBody);
	        		}        		
	        	}
	        	
	        	HttpEntity entity = builder.build();
	        	
		        HttpPost httpost = new HttpPost(url.toString());
		            
		        httpost.setEntity( entity );
		            
		        // The body is consumed so the connection is released, and try-with-resources
		        // closes the response.
		        try (CloseableHttpResponse multipartResponse = httpclient.execute(httpost)) {
		        	EntityUtils.consume(multipartResponse.getEntity());
		        }

		        SsLog.print("模拟浏览器发请求："+url);

	        }else {
		        // Form mode puts every key in the body, app keys included.
		        HttpPost httpost = new HttpPost(url.toString());
				for (Iterator<?> it = keSet.iterator(); it.hasNext();) {
					Map.Entry<?,?> me = (Map.Entry<?,?>)it.next();
					Object ok=me.getKey();
					Object ov=me.getValue();
	
					String[] value=new String[1];
					if(ov instanceof String[]){
						value=(String[])ov;
					}else{
						value[0]=ov.toString();
					}
	
					for(String  val:value){
						SsLog.print(ok+"="+val);
						nvps.add(new BasicNameValuePair(ok.toString(),val));
					}
				}
		 
				nvps.add(new BasicNameValuePair(DevC.REQ_key,requestKey));
		            
				httpost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		            
				// The entity is consumed, but this response is not closed the way the multipart
				// one is.
				CloseableHttpResponse response = httpclient.execute(httpost);
		        HttpEntity entity = response.getEntity();
		        EntityUtils.consume(entity);
			}
		} catch (Exception e) {
			log4j.error("DevRmiHandler.runServ() 异常",e);
		}
		
		return SsDev.servResultMap.remove(requestKey);
	}

  	/**
  	 * The UnicastRemoteObject constructor exports this object for RMI and throws RemoteException
  	 * if export fails.
  	 */
  	public DevRmiHandler() throws RemoteException {
   	}
}
