/*
 * Serializable description of a checker: its name, the fields it reads when a check names none,
 * and its programs keyed by kind, IchkC.ICHKER_javaPrg or ICHKER_jsPrg.
 */
package ss.ichk;

import java.io.Serializable;
import java.util.Map;

/*
 *  校验程序信息
 */
public class IchkerB implements Serializable {
	private static final long serialVersionUID = 729605969390973593L;

	/* 校验程序名 */
	public String name;

	/* 校验器的默认匹配的域列表 */
	public String[] defFieldArr;

	/* 每种类型的校验程序信息 */
	public Map<Integer, IchkerPrgB> prgMap;

	public IchkerB(String name, String[] defFieldArr, Map<Integer, IchkerPrgB> prgMap) {
		super();
		this.name = name;
		this.defFieldArr = defFieldArr;
		this.prgMap = prgMap;
	}

	public IchkerB() {
		super();
	}
}
