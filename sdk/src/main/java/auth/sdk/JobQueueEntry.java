package auth.sdk;

import java.lang.reflect.Method;

/**
 * What one JobQueue.submit carries. The listener sets result or exception, and done.
 */
public class JobQueueEntry {

  public Object param;
  public Method method;
  public Object args[];
  public Object result;
  public Exception exception;
  public boolean sync;
  public boolean done;

  /**
   * Package-private, and filled in by JobQueue.submit.
   */
  TaskListener listener;
}
