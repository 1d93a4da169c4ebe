/*
 * Serializable holder of a DmpInfo array, rendered as XML through BaseBean. addDmpInfo appends by
 * copying into an array one slot longer.
 */
package zenvizo.port.dmp.dmputil;

public class DmpInfoContainer extends BaseBean {
	
	private static final long serialVersionUID = -676625172777286824L;
	DmpInfo dmpInfo[];

	public DmpInfo[] getDmpInfo() {
		return dmpInfo;
	}

	public void setDmpInfo(DmpInfo[] dmpInfo) {
		this.dmpInfo = dmpInfo;
	}

	public void addDmpInfo(DmpInfo dmpInfo) {
		int idx = 0;
		if (this.dmpInfo == null)
			this.dmpInfo = new DmpInfo[1];
		else {
			DmpInfo tmp[] = new DmpInfo[this.dmpInfo.length + 1];
			idx = (this.dmpInfo.length + 1) - 1;
			System.arraycopy(this.dmpInfo, 0, tmp, 0, this.dmpInfo.length);
			this.dmpInfo = tmp;
		}
		this.dmpInfo[idx] = dmpInfo;
	}
	
	/**
	 * Clones each element into a new array; a null array stays null in the copy.
	 */
	public Object clone() {
		DmpInfoContainer di = new DmpInfoContainer();
		if (dmpInfo != null) {
			DmpInfo tmp[] = new DmpInfo[dmpInfo.length];
			for (int i=0; i<tmp.length; i++)
				tmp[i] = (DmpInfo)dmpInfo[i].clone();
			di.setDmpInfo(tmp);
		}
		return di;	
	}	
}
