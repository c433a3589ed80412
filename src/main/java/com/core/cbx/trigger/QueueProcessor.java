/*
 * Contract for a named, stoppable queue that accepts trigger records and processes them.
 */
package com.core.cbx.trigger;

import com.core.cbx.data.entity.DynamicEntity;

 public interface QueueProcessor {

      void appendQueue(DynamicEntity triggerActRecord);

      void process();

      void stop();

      boolean isStopped();

      void setName(String name);

      String getName();

}
