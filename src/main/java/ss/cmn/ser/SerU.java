/*
 * Saves any Serializable object to a file with Java serialization and reads it back. Reading a
 * missing file returns null, and a file that fails to deserialize is deleted so it is not read
 * again. Writing replaces an existing file; on failure it removes the partial output and rethrows.
 * Both directions close their streams through a helper that skips nulls and logs close errors.
 */
package ss.cmn.ser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.serializer.SerializerException;

import ss.log.SsLog;
import ss.log.ThdLog;

public class SerU {
	private static final Logger log4j = LogManager.getLogger(SerU.class);
	
	/**
	 * 反序列化，出错时删除该文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static Object doDeser(String fileName) {
		if (fileName == null)
			return null;
		File file = new File(fileName);
		if (!file.exists()) {
			SsLog.log("XXXXXXXX 序列化文件 " + fileName + "不存在");
			return null;
		}
		try {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				return ois.readObject();
			} finally {
				close(ois, fis);
			}
		} catch (Exception e) {
			SsLog.log("XXXXXXXX 反序列化出错，删除：" + file.getName());
			log4j.error("SerU.doDeser() 异常", e);
			file.delete();
			return null;
		}
	}

	/**
	 * 序列化处理
	 * 
	 * @param von
	 * @param fileName
	 * @throws IOException
	 */
	public static void doSer(Object von, String fileName) throws IOException {
		File serializeFile = new File(fileName);
		// This check runs before the file is touched, so a rejected object leaves any existing
		// file intact; the exception thrown is unchecked.
		if (!(von instanceof Serializable)) {
			ThdLog.wrMsg("没有实例化 Serializable：" + von);
			throw new SerializerException("没有实例化 Serializable：" + von);
		}
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			if (serializeFile.exists())
				serializeFile.delete();
			fos = new FileOutputStream(serializeFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(von);
		} catch (Exception e) {
			SsLog.print("序列化失败：" + fileName);
			log4j.error("SerU.doSer( 异常", e);
			serializeFile.delete();
			ThdLog.wrMsg(String.format("******** %s ********", "序列化失败：" + fileName), e.toString(), e.getCause());
			throw e;
		} finally {
			// The object stream is closed before the file stream so its buffered bytes are flushed
			// into the file.
			close(oos, fos);
		}
	}

	private static void close(Closeable... closeAbles) {
		// Each stream is closed on its own, so a failure closing one does not skip the others.
		Stream.of(closeAbles).filter(Objects::nonNull).forEach(o -> {
			try {
				o.close();
			} catch (Exception e) {
				log4j.error("SerU.close() 异常", e);
			}
		});

	}
}
