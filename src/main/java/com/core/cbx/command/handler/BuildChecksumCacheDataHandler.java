/*
 * Builds checksum cache data for a user when a command asks for it. The command carries a user
 * cache data id in reference1 and a checksum in reference2. The handler loads that UserCacheData
 * header and passes the checksum, the entity's id and its stored checksum to
 * ChecksumCacheDataUtil. No error is ever rethrown.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.ChecksumCacheDataUtil;
import com.core.cbx.security.exception.BuildingChecksumCacheDataException;

import java.util.Map;

public class BuildChecksumCacheDataHandler extends CommandHandlerImp {

    private final CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    protected void processMessage(Command command, Map<String, Object> context) throws DataException {
        String refUserId = command.getReference1();
        String checksum = command.getReference2();

        //load the key of userCacheData
        DynamicEntity userCacheDataEntity = DynamicEntityModel.getEntityHeaderById("UserCacheData", refUserId);
        // An unknown id is logged at info level and the command is treated as handled.
        if (userCacheDataEntity == null) {
            logger.info(String.format("Cannot find the userCacheDataEntity for %1$s", refUserId));
            return;
        }

        String userId = userCacheDataEntity.getId();
        String userChecksum = userCacheDataEntity.getString("checksum");
        //build the cache data
        try {
            // Returns or builds the cache entry for this checksum.
            ChecksumCacheDataUtil.findOrBuildChecksumCacheData(checksum, userId, userChecksum);
        } catch (BuildingChecksumCacheDataException e) {
            // A build that is already running elsewhere is expected, so it is logged at info level
            // rather than as an error.
            logger.info(String.format("ChecksumCacheData (checksum = %1$s) is being built by others.", checksum), e);
        } catch (Exception e) {
            logger.error("ERROR", String.format("Error in building the ChecksumCacheData (checksum = %1$s)", checksum), e);
        }

    }
}
