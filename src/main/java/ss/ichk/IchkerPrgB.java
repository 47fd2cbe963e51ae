/*
 * Serializable description of one checker program of a given kind; IchkU runs clazzName's funcName
 * for the Java kind, while IchkTag passes funcName of the script kind to wdVm.add.
 */
package ss.ichk;

import java.io.Serializable;

/*
 * 每种类型的校验程序信息
 */
public class IchkerPrgB implements Serializable {
	private static final long serialVersionUID = 1388523598022119129L;

	/* 校验程序类型 */
	public int type;

	/* js校验文件 */
	public String jsFile;

	/* Java校验器类的全名 */
	public String clazzName;

	/* 校验程序函数名 */
	public String funcName;

	public IchkerPrgB(int type, String jsFile, String clazzName, String funcName) {
		super();
		this.type = type;
		this.jsFile = jsFile;
		this.clazzName = clazzName;
		this.funcName = funcName;
	}

	public IchkerPrgB() {
		super();
	}

}
