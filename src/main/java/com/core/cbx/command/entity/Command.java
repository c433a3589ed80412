package com.core.cbx.command.entity;

import com.core.cbx.common.type.DateTime;

import java.util.List;
import java.util.Properties;

/**
 * The command message sent through the command queues.
 * <p/>
 * It is written to and read from XML by {@code CommandQueueModel.toCommandXml()} and
 * {@code CommandQueueModel.fromCommandXml()}; the message layout is described by the schema
 * {@code Command.xsd} beside this class. The XML element names are the bean property names, so
 * the setters below are also used by the reader.
 */
public class Command implements com.core.cbx.command.Command {

    /** Message id. */
    private String id;

    /** Command type, which is also the name of the queue that handles the command. */
    private String commandType;

    /**
     * Renaming this field's getter and setter pair renames its XML element, so the writer and the
     * reader of the queue must agree on the name. The same holds for every property here.
     */
    private String domainId;

    private String loginId;

    private String actionId;

    /**
     * Integer rather than int, so a command without a priority keeps null; code that unboxes it
     * must check for null first.
     */
    private Integer priority;

    private String dependencyGroup;

    private String category;

    /**
     * Null when no timeout is set, as with priority.
     */
    private Integer timeout;

    private String reference;

    private String reference1;

    private String reference2;

    private String reference3;

    private DateTime issuedOn;

    /** Additional name/value pairs of the command. */
    private Properties properties;

    /** Message bodies. */
    private List<String> payloads;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getDependencyGroup() {
        return dependencyGroup;
    }

    public void setDependencyGroup(String dependencyGroup) {
        this.dependencyGroup = dependencyGroup;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference1() {
        return reference1;
    }

    public void setReference1(String reference1) {
        this.reference1 = reference1;
    }

    public String getReference2() {
        return reference2;
    }

    public void setReference2(String reference2) {
        this.reference2 = reference2;
    }

    public String getReference3() {
        return reference3;
    }

    public void setReference3(String reference3) {
        this.reference3 = reference3;
    }

    public DateTime getIssuedOn() {
        return issuedOn;
    }

    public void setIssuedOn(DateTime issuedOn) {
        this.issuedOn = issuedOn;
    }

    /**
     * Returns the held Properties itself, so changes made through the result change this command.
     * It is null until a setter or the reader sets it.
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns the held list itself, so adding to it changes this command's payloads. It may be
     * null when no payload was set.
     */
    public List<String> getPayloads() {
        return payloads;
    }

    public void setPayloads(List<String> payloads) {
        this.payloads = payloads;
    }
}
