package zenvizo.port.dmp;

/**
 * One DMP port of the pool that DmpCheckServlet checks patients with: it is taken when free
 * (busy), configured once on its first use (checkedInitialized) and given back by close().
 */
public class DmpChecker extends DmpPort {
	boolean busy;
	int index;
	boolean checkedInitialized;

	public boolean isBusy() { return busy; }
	public void setBusy(boolean val) { this.busy = val; }

	public int getIndex() { return index; }
	public void setIndex(int val) { this.index = val; }

	public boolean isCheckedInitialized() { return checkedInitialized; }
	public void setCheckedInitialized(boolean val) { this.checkedInitialized = val; }

	/**
	 * Closes the port's PKCS12 and connection, then gives the checker back to the pool.
	 */
	@Override
	public void close() {
		try {
			super.close();
		} finally {
			busy = false;
		}
	}
}
