/*
 * Works out who receives a status update from the document's transaction history. It reads the
 * history rows at the newest transaction version not above the document's version, then returns
 * their receiving or their sending parties depending on the first row's direction. A submitted
 * document whose latest history is not for the previous document version gets no recipients.
 */
package com.core.cbx.domain.delivery.impl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.DocumentExtractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * document recipient extractor for doc status update
 *
 * @see DeliveryModel
 *
 */
public class DocumentExtractorImplStatusUpdate implements DocumentExtractor {

    private static final CNTLogger LOGGER = LogFactory.getLogger(DeliveryModel.class);

    @Override
    public List<String> getRecipientList(DynamicEntity document)
        throws SystemException {

        List<String> recipientList = new ArrayList<>();
        String docId = document.getId();
        // No direction filter is applied, and the version bound is the document's current version.
        List<DynamicEntity> latestTransactionHistories = getLatestTransactionHistories(docId, null,
            document.getVersion());

        if (CollectionUtils.isEmpty(latestTransactionHistories)) {
            LOGGER.debug("Cannot find doc transaction history: [docId: " + docId + "]");
            return recipientList;
        }

        // The first row's direction decides for all rows, and only "FROM" counts as submitted.
        String transactionDir = latestTransactionHistories.get(0).getString("transactionDirection");
        long transactionVersion = latestTransactionHistories.get(0).getLong("transactionVersion");
        boolean isSubmittedDoc = StringUtils.equals(transactionDir, "FROM");
        long lastDocumentVersion = document.getVersion() - 1;
        // Example: document version 7 with latest history version 6 and direction FROM goes on,
        // while history version 5 returns an empty list. Documents that were not submitted skip
        // this check.
        if (isSubmittedDoc && (transactionVersion != lastDocumentVersion)) {
            LOGGER.debug(new StringBuilder("Last version of submitted documnet [docId: ").append(docId)
                .append("]").append("does not have transaction hisotry. Skip status update.").toString());
            return recipientList;
        }

        // Compose the recipient list by retrieved transaction history list.
        for (DynamicEntity transactionHistory : latestTransactionHistories) {
            String docSubmittedParty = transactionHistory.getString("transactionFrom");
            String docReceivedParty = transactionHistory.getString("transactionTo");

            /*
             * If the document is already submitted, get the received party of the document. Otherwise, extract submit party which is that latest version of
             * the document was received.
             */
            if (isSubmittedDoc) {
                // Each history row adds one party, so a party repeated across rows appears more
                // than once.
                recipientList.add(docReceivedParty);
            } else {
                recipientList.add(docSubmittedParty);
            }
        }

        return recipientList;
    }

    /**
     * retrieve latest transaction histories filtered by transaction direction
     */
    private static List<DynamicEntity> getLatestTransactionHistories(String docId, String transactionDir, Long version)
        throws DataException {

        List<DynamicEntity> latestTransactionHistories = new ArrayList<>();

        Criterion criterion = new Criterion("DocTransaction");
        criterion.addRestriction(Restriction.eq("docId", docId));

        if (StringUtils.isNotEmpty(transactionDir)) {
            criterion.addRestriction(Restriction.eq("transactionDirection", transactionDir));
        }

        // With this upper bound, histories newer than the document version are ignored.
        if (version != null) {
            criterion.addRestriction(Restriction.le("transactionVersion", version));
        }

        // Descending order puts the newest version first, and the loop below relies on that to
        // stop at the first older row.
        criterion.addOrder(Order.desc("transactionVersion"));
        List<DynamicEntity> histories = DynamicEntityModel.findEntities(criterion, false);

        // An empty query result gives an empty list, never null.
        if (CollectionUtils.isEmpty(histories)) {
            return latestTransactionHistories;
        }

        long latestHisotryVersion = histories.get(0).getLong("transactionVersion");
        // Example: versions [5, 5, 4] return the two rows with version 5, and the loop breaks at
        // 4.
        for (DynamicEntity history : histories) {
            if (history.getLong("transactionVersion").longValue() != latestHisotryVersion) {
                break;
            }
            latestTransactionHistories.add(history);
        }

        return latestTransactionHistories;
    }

}
