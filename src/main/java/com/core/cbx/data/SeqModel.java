package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.SystemMapper;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

/**
 * The model class of sequence numbers.
 */
public final class SeqModel {

  private static final String CYCLE_DAY = "D";

  private static final String CYCLE_WEEK = "W";

  private static final String CYCLE_MONTH = "M";

  private static final String CYCLE_YEAR = "Y";

  private static final long DEFAULT_START_FROM = 1L;

  private static final long DEFAULT_INCREMENT = 1L;

  private static final CNTLogger LOGGER = LogFactory.getLogger(SeqModel.class);

  private SeqModel() {
  }

  /**
   * Get sequence number by user working domain.
   * 
   * @param seqId The id of the sequence.
   * @return The sequence number.
   * @throws DataException If Failed.
   */
  public static long getSequence(String seqId) throws DataException {
    return getSequence(seqId, null);
  }

  /**
   * Get sequence number by given domain id. If the domain id is empty, use user
   * working domain.
   * 
   * @param seqId The id of the sequence.
   * @param domainId The give domain id.
   * @return The sequence number
   * @throws DataException If Failed.
   */
  public static long getSequence(String seqId, String domainId) throws DataException {
    Connection conn = null;
    long currentSeqNo = 0;
    try {
      conn = DaoFactory.getInstance().getJdbcConnection();
      SystemMapper systemMapper = DaoFactory.getMapper(conn, SystemMapper.class);
      String seqDefDomainId =
          StringUtils.defaultIfEmpty(domainId, AuthenticationUtil.getUserWorkingDomainId());
      // The definition row is locked, so concurrent callers are serialised until commit or
      // rollback releases it.
      DynamicEntity seqDef = systemMapper.getAndLockSeqDef(seqDefDomainId, seqId);
      if (seqDef == null) {
        throw new DataException("020008", "Failed to find the sequence definition");
      }
      // tracks the changes below: they are the fields updateProductFields writes
      seqDef.setInitiated();
      // The value handed out is the stored nextVal; the row then advances past it.
      currentSeqNo = seqDef.getLong("nextVal");
      // Revision and updatedOn are set before the cycle check, so a reset stamps cycleStartedOn
      // with this call's time.
      seqDef.put("revision", seqDef.getRevision() + 1);
      seqDef.put("updatedOn", DateTime.now());
      // check if next cycle.
      boolean isReachTheNextCycle =
          isReachTheNextCycle(seqDef.getString("cycle"), seqDef.getDateTime("cycleStartedOn"));
      // check if max value reach
      if (currentSeqNo > seqDef.getLong("maxValue") || isReachTheNextCycle) {
        // reset it.
        seqDef.put("cycleStartedOn", seqDef.getDateTime("updatedOn"));
        // This write is overwritten below; only currentSeqNo set to startWith matters for the
        // result.
        seqDef.put("nextVal", seqDef.getLong("startWith", DEFAULT_START_FROM));
        currentSeqNo = seqDef.getLong("startWith", DEFAULT_START_FROM);
      }
      // For example, nextVal 10 and incrementBy 1 hand out 10 and store 11; after a reset with
      // startWith 1, this hands out 1 and stores 2.
      seqDef.put("nextVal", currentSeqNo + seqDef.getLong("incrementBy", DEFAULT_INCREMENT));
      DynamicEntityMapper dynamicEntityMapper = DaoFactory.getMapper(conn, DynamicEntityMapper.class);
      dynamicEntityMapper.updateProductFields(seqDef);
      // The commit also releases the lock; any failure rolls back, so no number is consumed.
      DBUtility.commit(conn);
    } catch (Exception e) {
      DBUtility.rollback(conn);
      // The cause is not kept, and the definition-not-found error is replaced by this generic one.
      throw new DataException("020008", "error occured when getting sequence");
    } finally {
      DBUtility.close(conn);
    }
    return currentSeqNo;
  }

  private static boolean isReachTheNextCycle(String cycle, DateTime cycleStartedOn) {
    // A sequence that has never started a cycle is reset on first use.
    if (cycleStartedOn == null) {
      return true;
    }
    DateTime dt1 = null;
    DateTime dt2 = DateTime.now();
    if (StringUtils.isEmpty(cycle)) {
      return false;
    } else if (StringUtils.equalsIgnoreCase(cycle, CYCLE_DAY)) {
      dt1 = cycleStartedOn.truncate(DateTime.Unit.DAY);
      dt2 = dt2.truncate(DateTime.Unit.DAY);
      return dt1.compareTo(dt2) < 0;
    } else if (StringUtils.equalsIgnoreCase(cycle, CYCLE_WEEK)) {
      // Compares only week indexes, so it stays correct only when the year of the two dates has no
      // bearing on the index.
      return cycleStartedOn.getWeekIndex() - dt2.getWeekIndex() < 0;
    } else if (StringUtils.equalsIgnoreCase(cycle, CYCLE_MONTH)) {
      dt1 = cycleStartedOn.truncate(DateTime.Unit.MONTH);
      dt2 = dt2.truncate(DateTime.Unit.MONTH);
      return dt1.compareTo(dt2) < 0;
    } else if (StringUtils.equalsIgnoreCase(cycle, CYCLE_YEAR)) {
      dt1 = cycleStartedOn.truncate(DateTime.Unit.YEAR);
      dt2 = dt2.truncate(DateTime.Unit.YEAR);
      return dt1.compareTo(dt2) < 0;
    }
    // An unknown cycle code never resets; only the maxValue check can.
    return false;
  }
}
