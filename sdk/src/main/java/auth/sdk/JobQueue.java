package auth.sdk;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * One worker thread runs the submitted entries in order, each by calling its listener's taskEvent.
 */
public class JobQueue implements Runnable {

  /**
   * Entries wait here in submit order. The lock on this Vector also guards the worker's wait.
   */
  private Vector entries = new Vector();

  public JobQueue( String name ) {
    // The thread is a daemon, so the queue does not keep the JVM alive.
    Thread t = new Thread( this, name );
    t.setDaemon( true );
    t.start();
  }

  /**
   * A synchronous submit waits until the entry is done, then rethrows its exception or returns its
   * result. An asynchronous one returns null at once.
   */
  public Object submit( TaskListener listener, Object param, Method method, Object args[],
                        boolean sync ) throws Exception {
    JobQueueEntry entry = new JobQueueEntry();
    entry.listener = listener;
    entry.param = param;
    entry.method = method;
    entry.args = args;
    entry.sync = sync;

    synchronized( entries ) {
      entries.addElement( entry );
      entries.notifyAll();
    }
    if( !sync ) { return null; }

    synchronized( entry ) {
      // The loop catches a notify sent before this wait began, because done is checked under the
      // same lock that the worker notifies on.
      while( !entry.done ) { entry.wait(); }
    }
    if( entry.exception != null ) { throw entry.exception; }
    return entry.result;
  }

  public void run() {
    for( ;; ) {
      JobQueueEntry entry;
      synchronized( entries ) {
        while( entries.isEmpty() ) {
          try {
            // An interrupt is ignored, and the worker simply waits again.
            entries.wait();
          } catch( InterruptedException e ) { }
        }
        entry = (JobQueueEntry)entries.remove( 0 );
      }
      try {
        entry.listener.taskEvent( entry );
      } catch( RuntimeException e ) {
        Log.unexpectedError( "JobQueue: " + e );
      }
      synchronized( entry ) { entry.notifyAll(); }
    }
  }
}
