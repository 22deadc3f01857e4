package auth.utauthd;

/** A reentrant lock owned by the thread that locked it. Each Terminal has one, and every call
* into its AuthRecord holds it.
*/
public final class Mutex {
  private Thread owner = null;
  private int count = 0;

  public synchronized void lock() {
    Thread me = Thread.currentThread();
    // Interrupts are swallowed, so a waiting thread keeps waiting until the lock is free.
    while (owner != null && owner != me) {
      try {
        wait();
      } catch (InterruptedException e) { }
    }
    owner = me;
    count++;
  }

  public synchronized void unlock() {
    // An unlock from a thread that does not hold the lock is ignored.
    if (owner != Thread.currentThread())
      return;
    if (--count == 0) {
      owner = null;
      notifyAll();
    }
  }

  /** True when the calling thread holds the lock.
  */
  public synchronized boolean assertOwner() {
    return owner == Thread.currentThread();
  }
}
