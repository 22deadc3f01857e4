package auth.sdk;

/**
 * taskEvent gets a JobQueueEntry. It must set done, or a synchronous submit keeps waiting.
 */
public interface TaskListener {

  /**
   * Runs one JobQueueEntry on the queue's worker thread.
   */
  void taskEvent( Object entry );
}
