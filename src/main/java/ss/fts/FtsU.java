/*
 * Helpers that turn an object definition and a record into full-text index data. makeObjData reads
 * each search and keyword field value from the record, turns type-8 fields into plain text from
 * their backing file, keys keyword fields by number, and adds the primary key. rdFtsFieldNameSet
 * lists the same raw field names plus the key. rdFtsObjName and rdFtsObj resolve which object name
 * or definition the index uses when ftsObjName points at another object.
 */
package ss.fts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import ss.AppB;
import ss.cmn.str.StrWeb;
import ss.db.DbU;
import ss.db.Po;
import ss.log.SsLog;
import ss.obj.ObjB;
import ss.obj.ObjFieldB;

public class FtsU {

	/**
	 * 提取对象中要放入全文检索的字段
	 * @param viewObj
	 * @param bean
	 * @return
	 * @throws IOException
	 */
	public static Map<String,Object> makeObjData(ObjB viewObj,Po bean) throws IOException {
		
		Map<String,Object> dataMap=new HashMap<String,Object>();
		
		// Copying into a new list leaves the object's own lists untouched. Search fields come
		// first, so a keyword field that maps to the same key overwrites an earlier value.
		List<ObjFieldB> fields=new LinkedList<ObjFieldB>(viewObj.searchFieldList);
		fields.addAll(viewObj.keywordFieldList);
		
		Object v;
		for(ObjFieldB f:fields) {
			if(f==null)continue;
			
			v=DbU.rdFieldValByPo(f.name,bean);
			// Fields whose record value is null are left out entirely rather than stored as null.
			if(v==null)continue;
			
			//大字段则提取其内容
			if(f.type==8) {
				// The stored value is treated as a path under AppB.editorBaseDir. When it names an
				// existing file, the file's UTF-8 text replaces the value; otherwise the stored
				// value itself is kept.
				String path=AppB.editorBaseDir+v;
				SsLog.print(path);
				File file=new File(path);
				if(file.isFile() && file.exists()) {
					v=FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				}
				if(v!=null) {
					// HTML tags are stripped from whichever value remains, file content or stored
					// value.
					v=StrWeb.delHtmlTag(String.valueOf(v));
				}
			}
			// For example, keywordNo 2 stores the value under "wdKeyword2"; a keywordNo of 0 or
			// less keeps the field's own name.
			if(f.keywordNo>0) dataMap.put(FtsC.PRFX_keywordField+f.keywordNo, v);
			else dataMap.put(f.name, v);
		}
		
		// This check runs before the id is added, so a record with no non-null indexed field
		// yields null, not a map holding only the key.
		if(dataMap.isEmpty()) {
			SsLog.log("对象 "+viewObj.name+" 没有定义任何全文搜索字段");
			return null;
		}
		String objectIdName=viewObj.idName;
		// The key is written last, so it overrides any field of the same name.
		dataMap.put(objectIdName, DbU.rdFieldValByPo(objectIdName,bean));

		SsLog.print(dataMap.toString());
		return dataMap;
	}
	
	/**
	 * 获得要使用全文检索的字段名集合,包括字段名和主键
	 * @param vo
	 * @return
	 */
	public static Set<String> rdFtsFieldNameSet(ObjB vo) {
		Set<String> fieldNameSet=new HashSet<String>();
		// Unlike makeObjData, this collects the raw field names even for keyword fields, not the
		// wdKeyword-prefixed keys.
		Stream.of(vo.searchFieldList,vo.keywordFieldList).forEach(l->{
			l.forEach(f->{
				fieldNameSet.add(f.name);
			});
		});
		//放入主键
		fieldNameSet.add(vo.idName);
		
		return fieldNameSet;
	}
	
	/**
	 * 返回对应要存入全文检索引擎的key名
	 * (与对象名或存档名一致)
	 * @param vo
	 * @return
	 */
	public static String rdFtsObjName(ObjB vo) {
		// A blank ftsObjName falls back to the object's own name.
		return StringUtils.isNotBlank(vo.ftsObjName)?vo.ftsObjName:vo.name;
	}
	
	/**
	 * 返回对应要使用的全文检索引擎对象
	 * 设置了ftsObjName时返回该名称对应的对象
	 * @param vo
	 * @return
	 */
	public static ObjB rdFtsObj(ObjB vo) {
		if(StringUtils.isNotBlank(vo.ftsObjName)) {
			SsLog.print(vo.name+" archiveName："+vo.ftsObjName);
			// Returns whatever AppB.objMap holds under ftsObjName instead of the given definition.
			return AppB.objMap.get(vo.ftsObjName);
		}
		return vo;
	}
	
}
