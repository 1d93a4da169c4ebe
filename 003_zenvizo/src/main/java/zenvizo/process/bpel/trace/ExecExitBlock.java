package zenvizo.process.bpel.trace;

/**
 * The trace record closing a block: it repeats the block's range (maxSequence), is not written
 * while the block only waits (async), and carries the error that ended it.
 */
public abstract class ExecExitBlock extends Exec {
  int maxSequence=-1;
  boolean async;
  String error;

  public void setMaxSequence(int val) {
    maxSequence=val;
  }
  public int getMaxSequence() {
    return maxSequence;
  }
  public void setError(String val) {
    error=val;
  }
  public String getError() {
    return error;
  }
}
