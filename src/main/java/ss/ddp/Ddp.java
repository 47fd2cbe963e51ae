/*
 * Contract for initialising a Po from selected ids, its id value and a Db.
 */
package ss.ddp;

import java.util.Set;

import ss.db.Db;
import ss.db.Po;

public interface Ddp {
	public void initPo(Po poJo,Set<String> ddpIdSet,long poIdVal,Db gdba) throws Exception;
}
