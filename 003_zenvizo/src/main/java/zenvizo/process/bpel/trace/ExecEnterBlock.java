package zenvizo.process.bpel.trace;

/**
 * The trace record opening a block (scope, sequence, flow, loop, handler …): it covers the
 * sequences up to maxSequence, is skipped whole on a replay past it (skipAll), counts its loops and
 * is marked complete when its exit record is written.
 */
public abstract class ExecEnterBlock extends Exec {
  int maxSequence=-1;
  boolean skipAll;
  boolean blockComplete;
  int counter;

  public void setMaxSequence(int val) {
    maxSequence=val;
  }
  public int getMaxSequence() {
    return maxSequence;
  }
  public boolean getSkipAll() {
    return skipAll;
  }
  public void setBlockComplete(boolean how) {
    blockComplete=how;
  }
  public boolean isBlockComplete() {
    return blockComplete;
  }
  public void setCounter(int val) {
    counter=val;
  }
  public int getCounter() {
    return counter;
  }
}
