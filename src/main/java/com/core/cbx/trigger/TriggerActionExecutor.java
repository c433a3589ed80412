/*
 * Keeps one DbQueueProcessor per queue token in a static map shared by all callers and guarded by
 * synchronizing on the map. execute appends a single record to its token's processor and processes
 * that queue. executeAllQueues reads the distinct queue tokens, for one domain or all, through
 * TriggerMapper and processes each token's processor in turn. A static stop flag, set by stop and
 * never cleared in this class, makes these entry points return early. stop also forwards the
 * request to every processor created so far.
 */
package com.core.cbx.trigger;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.system.data.mapper.TriggerMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 public class TriggerActionExecutor {
      private static CNTLogger logger = LogFactory.getLogger(TriggerActionExecutor.class);
      /**
       * Set once by stop; checked on entry and, in executeQueues, before each queue.
       */
      private static boolean stop = false;

     // Processors keyed by queue token
     private static Map<String, QueueProcessor> qprocessorMap = new HashMap<String, QueueProcessor>();

     /**
      * Passed to every processor before it runs, so all processors carry the same name, which
      * DbQueueProcessor stores as lockedBy.
      */
     private static String name = "TriggerDBProcessor";

     /*
      * Find the processor for the record's queue token, creating one if none exists,
      * then append the record to its queue and process the queue
      */
     public static void execute(DynamicEntity triggerActRecord) {
          if (stop) {
               return;
          }

          QueueProcessor processor;
          // Lookup and creation happen under the map lock, so two threads with the same new token
          // share one processor; appending and processing run outside the lock.
          synchronized (qprocessorMap) {
          processor = qprocessorMap.get(triggerActRecord.get("queueToken"));
          if (processor == null) {
               processor = new DbQueueProcessor((String)triggerActRecord.get("queueToken"));


               qprocessorMap.put((String)triggerActRecord.get("queueToken"), processor);
          }
          }

          // Set on every call so a change made through setName reaches processors that already
          // exist.
          processor.setName(getName());
          processor.appendQueue(triggerActRecord);
          processor.process();
     }

    /**
     * Instance entry point that runs the same static path as the no-argument version, limited to
     * one domainId.
     */
    public void executeAllQueues(String domainId){
        executeQueues(domainId);
    }

     /*
      * Process the queues of all domains
      */
     public static void executeAllQueues() {
        executeQueues(null);
     }

     private static void executeQueues(String domainId) {
          if (stop) {
               return;
          }

          Connection conn = null;
          List<String> queueTokens = null;
          try {
                conn = DaoFactory.getInstance().getConnection();
                queueTokens = getMapper(conn).getUniqueQueueToken(domainId);
          } catch (Exception e) {
                logger.error("ERROR", "Fail to execute queues. domainId=" + domainId, e);
          } finally {
                // The connection is closed before any queue runs; it is used only to read the
                // token list.
                DBUtility.close(conn);
          }

          // A failed token lookup leaves queueTokens null, and the call ends without processing
          // anything.
          if (queueTokens == null){
                return;
          }

          for (String queueToken : queueTokens) {
               // Checked per token so that a stop takes effect between queues, not only at entry.
               if (stop) {
                    return;
               }

               QueueProcessor processor;
               synchronized (qprocessorMap) {
               processor = qprocessorMap.get(queueToken);
               if (processor == null) {
                    processor = new DbQueueProcessor(queueToken);


                    qprocessorMap.put(queueToken, processor);
               }
               }

               processor.setName(getName());
               processor.process();

          }
     }



     public static void stop() {
          if (stop) {
               return;
          }

          stop = true;
          List<QueueProcessor> processors;
          synchronized (qprocessorMap) {
               // The processors are copied under the lock and stopped outside it, so their stop
               // calls never run while the map is held.
               processors = new ArrayList<QueueProcessor>(qprocessorMap.values());
          }
          for (QueueProcessor processor : processors) {
            processor.stop();
          }
     }

     /**
      * Returns true when no processor has been created yet, since the loop finds none running; the
      * static stop flag is not read here.
      */
     public static boolean isStopped() {

          List<QueueProcessor> processors;
          synchronized (qprocessorMap) {
               processors = new ArrayList<QueueProcessor>(qprocessorMap.values());
          }
          for (QueueProcessor processor : processors) {
            if (!processor.isStopped()) {
                 return false;
            }
          }
          return true;

     }

     public static String getName() {
          return name;
     }

     public static void setName(String name) {
          TriggerActionExecutor.name = name;
     }

     /**
      * Returns a TriggerMapper bound to the given connection; the caller owns and closes that
      * connection.
      */
     private static TriggerMapper getMapper(Connection conn) throws DataException {
       return DaoFactory.getMapper(conn, TriggerMapper.class);
     }


}
