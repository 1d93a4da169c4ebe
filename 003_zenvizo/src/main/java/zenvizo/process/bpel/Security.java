package zenvizo.process.bpel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The grants of the human activities of a process.
 */
public class Security implements Serializable {
	Grant[] grant;

	public void setGrant(Grant[] val) { grant=val; }
	public Grant[] getGrant() { return grant; }

	/**
	 * The grant of an activity, and of the branch when one is given; a null or empty branch
	 * matches a grant without branch.
	 */
	public Grant getGrant(String activity, String branch) {
		if(grant==null || activity==null)
			return null;
		boolean noBranch=branch==null || branch.length()==0;
		for(int i=0;i<grant.length;i++) {
			if(!activity.equals(grant[i].getActivity()))
				continue;
			String gb=grant[i].getBranch();
			if(noBranch ? (gb==null || gb.length()==0) : branch.equals(gb))
				return grant[i];
		}
		return null;
	}

	/**
	 * Drops the grants that name no activity, before the security is written into the generated
	 * deployer.
	 */
	public void prepare() {
		if(grant==null)
			return;
		ArrayList kept=new ArrayList();
		for(int i=0;i<grant.length;i++)
			if(grant[i]!=null && grant[i].getActivity()!=null)
				kept.add(grant[i]);
		grant=(Grant[]) kept.toArray(new Grant[kept.size()]);
	}
}
