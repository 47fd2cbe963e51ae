/*
 * Loads a properties file through a FileReader, which uses the platform default charset. A read
 * failure is written to both logs and returns null instead of propagating.
 */
package ss.cmn.prop;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.log.ThdLog;

public class PropU {
	private static final Logger log4j = LogManager.getLogger(PropU.class);
	
	/**
	 * 加载属性文件
	 * @param propFile
	 * @return properties，失败时返回 null
	 * @throws IOException
	 */
	public static Properties loadProp(File propFile) throws IOException {
		// A missing or unreadable file also lands in the catch, so callers must check for null
		// rather than rely on the declared IOException.
		try(FileReader propData = new FileReader(propFile)){
			Properties prop = new Properties();
			prop.load(propData);
			return prop;
		}catch(IOException e) {
			ThdLog.wrMsg(String.format("******** %s ********", "加载属性文件失败"), e.toString(), e.getCause());
			log4j.error("PropU.loadProp( 异常", e);
			return null;
		}
	}

}
