package ss.stat;

/**
 * udb_stat通用常量。
 */
public class StatC {

	/** 图表默认宽。 */
	public static final int DEF_chtWidth=300;

	/** 图表默认高。 */
	public static final int DEF_chtHeight=300;

	/** table默认宽。 */
	public static final int DEF_formWidth=500;

	/** table默认高。 */
	public static final int DEF_formHeight=300;

	/** 个人统计类型 图表 */
	public static final int GRTJLB_cht=1;

	/** 个人统计类型 table */
	public static final int GRTJLB_form=51;

	/** 指标超过该时间(毫秒)将重新计算。 */
	public static final Long IND_exp=Integer.valueOf((10*60)*1000).longValue();

	/** 说明为求总和。 */
	public static final String STAT_sum="sum";

	/** 默认统计根指标id。 */
	public static final long ID_rootDefVal=0;
}
