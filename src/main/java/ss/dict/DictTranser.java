/*
 * Base type that DictU.trans instantiates by class name and casts to; the default trans returns
 * null.
 */
package ss.dict;

import java.util.Map;

import ss.db.Db;
import ss.db.Po;
import ss.obj.ObjB;

/**
 * @ClassName DictTranser
 * @Note:特殊转化类
 * 
 */
public class DictTranser {
	
	public <T> T trans(ObjB viewobject, Po applyObj,Map<String, String> globalValue, Db gdba) {
		return null;
	}

}
