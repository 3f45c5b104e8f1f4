/*
 * Database fix that can't be used: run always throws a BusinessException, so only its description
 * is ever returned without failing.
 */
package si.quasara.blagajna.common.util.dbfixes;

import si.quasara.common.BusinessException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;

public class FixTillEvents extends AbstractDbFix{

	@Override
	public void run(ProgressCallBack progressCallBack){
		throw new BusinessException("Disabled!");
	}

	@Override
	public String getDescription(){
		return "Kreira TillEvent-e za plačila, ki teh dogodkov nimajo";
	}
}
