/*
 * Builds a pre/main/post transformation pipeline from a data mapping rule and a user, then runs it
 * over a data mapping container. Construction calls initRule, which reads the rule's customized
 * processor entries. It creates each named class by reflection, optionally gives it template
 * content and the user, and wraps it in a handler chosen by the entry's type. If no main handler
 * results, a default processor driven by the whole rule becomes the main stage. transform then
 * runs the stages in order on one shared container.
 */
package com.core.cbx.inheritance;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.entity.CustomizedProcessor;
import com.core.cbx.inheritance.entity.DataMappingContainer;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.transform.CBXDefaultProcessor;
import com.core.cbx.inheritance.transform.DMRProcessor;
import com.core.cbx.inheritance.transform.MainProcessorHandler;
import com.core.cbx.inheritance.transform.PostProcessorHandler;
import com.core.cbx.inheritance.transform.PreProcessorHandler;
import com.core.cbx.inheritance.transform.ProcessorHandler;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransformProcessor {

    /**
     * Each entry's type is compared with these three values to pick its stage; an entry whose type
     * matches none of them is created but never used.
     */
    private static final String PRE_PROCESSOR = "PreProcessor";
    private static final String MAIN_PROCESSOR = "MainProcessor";

    private static final String POST_PROCESSOR = "PostProcessor";

    /**
     * Each stage holds at most one handler. Pre and post stay null unless a matching entry was set
     * up, while main is non-null once initRule returns without throwing.
     */
    private ProcessorHandler preProcessorHandler;
    private ProcessorHandler mainProcessorHandler;
    private ProcessorHandler postProcessorHandler;


    private final CNTLogger logger = LogFactory.getLogger(TransformProcessor.class);

    /**
     * A null rule or user makes initRule throw DataException, so no instance is built without its
     * handlers.
     */
    public TransformProcessor(DataMappingRule dmr, CntUser user) throws DataException {
        initRule(dmr, user);
    }

    /**
     * Initialize dmr rules
     * @param dmr
     * @param user
     */
    public void initRule(DataMappingRule dmr, CntUser user) throws DataException {
        logger.debug("init data mapping rule...");
        // The else branch throws DataException "500003" when either argument is missing.
        if (dmr != null && user != null) {
            List<CustomizedProcessor> customizedProcessors = dmr.getCustomizedProcessor();
            // A null list is treated as empty, so the loop runs zero times and the default main
            // processor is used.
            if (customizedProcessors == null) {
                customizedProcessors = new ArrayList<CustomizedProcessor>();
            }
            for (CustomizedProcessor customizedProcessor : customizedProcessors) {
                try {
                    logger.debug("Set customizedProcessor." + customizedProcessor.getImplementationClass());
                    // The named class needs an accessible no-arg constructor. A class that is not
                    // a DMRProcessor throws ClassCastException, which none of the catches below
                    // handle, so it leaves initRule.
                    DMRProcessor processor =
                            (DMRProcessor) Class.forName(customizedProcessor.getImplementationClass()).newInstance();

                    // Template content and the user are set only when a template id is given; with
                    // an empty id the processor receives neither.
                    if(!StringUtils.isEmpty(customizedProcessor.getTemplateId())) {
                        List<String> selectFields = new ArrayList<String>();
                        selectFields.add("templateContent");
                        // Looks up the ProcessorTemplate entity by id and fetches only its
                        // templateContent field.
                        Map<String, Object> template = DynamicEntityModel.findUniqueSimpleFieldsBy("ProcessorTemplate", "id", customizedProcessor.getTemplateId(), selectFields);
                        processor.setRuleContent(template.get("templateContent"));
                        processor.setUser(user);
                    }
                    // A later entry of the same type replaces the earlier handler, so with two
                    // PreProcessor entries only the last one runs.
                    if (PRE_PROCESSOR.equals(customizedProcessor.getType())) {
                        preProcessorHandler = new PreProcessorHandler(processor);
                    } else if (MAIN_PROCESSOR.equals(customizedProcessor.getType())) {
                        mainProcessorHandler = new MainProcessorHandler(processor);
                    } else if (POST_PROCESSOR.equals(customizedProcessor.getType())) {
                        postProcessorHandler = new PostProcessorHandler(processor);
                    }
                } catch (InstantiationException e) {
                    logger.warn("01500003", "Customized Processor connot be set.", e);
                } catch (IllegalAccessException e) {
                    logger.warn("01500003", "Customized Processor connot be set.", e);
                } catch (ClassNotFoundException e) {
                    logger.warn("01500003", "Customized Processor connot be set.", e);
                } catch (DataException e) {
                    logger.warn(e.getId(), "Customized Processor connot be set.", e);
                }
            }

            // Fallback when no entry produced a main handler: none were given, none was typed
            // MainProcessor, or each one failed. The default processor gets the whole rule as its
            // content.
            if (mainProcessorHandler == null) {
                logger.debug("Use CBX default processor.");
                CBXDefaultProcessor cbxProcessor = new CBXDefaultProcessor();
                cbxProcessor.setRuleContent(dmr);
                cbxProcessor.setUser(user);
                mainProcessorHandler = new MainProcessorHandler(cbxProcessor);
            }
        } else {
            throw new DataException("500003", "No DMR or User was specified.");
        }
    }

    /**
     * Apply data mapping rule to the entities in the container.
     * Call customized processor if any.
     * @param dmContainer
     */
    public void transform(DataMappingContainer dmContainer) {
        // Stages run pre, then main, then post on the same container, so each later stage sees the
        // changes made by the earlier ones.
        try {
            if (preProcessorHandler != null) {
                preProcessorHandler.process(dmContainer);
            }
            // Not null-checked; this relies on initRule having set a main handler.
            mainProcessorHandler.process(dmContainer);
            if (postProcessorHandler != null) {
                postProcessorHandler.process(dmContainer);
            }
        } catch (Exception e) {
            // Any failure in any stage is logged and passed on to the caller; the container may be
            // left partly transformed.
            logger.error("01500003", "Fail to transform", e);
            // Runtime exceptions are rethrown with their own type, and checked ones are wrapped so
            // the method needs no throws clause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Fail to transform", e);
        }
    }
}
