/*
 * Checks the two-way conversion between Command objects and their XML message in
 * CommandQueueModel: parsing a full message, writing a command and parsing it back, and rejecting
 * a message the schema refuses with DataException.
 */
package com.core.cbx.command.entity;

import static org.junit.Assert.assertEquals;

import com.core.cbx.command.CommandQueueModel;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * Tests the command message XML and its schema.
 */
public class CommandTest {

    /**
     * Sets every field but reference2. The first payload is CDATA holding markup and an unescaped
     * ampersand, and issuedOn has two fractional digits.
     */
    private static final String VALID_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<command><id>c1</id><commandType>Router</commandType><domainId>hub</domainId>"
            + "<loginId>system</loginId><priority>4</priority><reference>r0</reference>"
            + "<reference1>r1</reference1><issuedOn>2020-01-02T03:04:05.25</issuedOn>"
            + "<properties><property name=\"k\" value=\"v\"/></properties>"
            + "<payloads><payload><![CDATA[<a>&</a>]]></payload><payload>p2</payload></payloads>"
            + "</command>";

    /** commandType is required and priority must be a number. */
    private static final String INVALID_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<command><id>c1</id><domainId>hub</domainId><loginId>system</loginId>"
            + "<priority>high</priority><reference>r0</reference></command>";

    @Test
    public void parsesValidMessage() throws Exception {
        // Parsing validates against the schema first, so this message must stay valid for the
        // field checks below to run.
        Command command = CommandQueueModel.fromCommandXml(VALID_MESSAGE);

        assertEquals("c1", command.getId());
        assertEquals("Router", command.getCommandType());
        assertEquals("hub", command.getDomainId());
        assertEquals("system", command.getLoginId());
        assertEquals(Integer.valueOf(4), command.getPriority());
        assertEquals("r0", command.getReference());
        assertEquals("r1", command.getReference1());
        // An element absent from the XML comes back as null.
        assertEquals(null, command.getReference2());
        // The XML's "T" separator and the space form given to the DateTime constructor denote the
        // same instant.
        assertEquals(new DateTime("2020-01-02 03:04:05.25"), command.getIssuedOn());
        assertEquals("v", command.getProperties().getProperty("k"));
        // CDATA content comes back as its raw text.
        assertEquals(Arrays.asList("<a>&</a>", "p2"), command.getPayloads());
    }

    @Test
    public void writtenMessageMatchesSchemaAndParsesBack() throws Exception {
        Command command = new Command();
        command.setId("c2");
        command.setCommandType("Notification");
        // Timeout, unset in VALID_MESSAGE, is written and read back as the number 30.
        command.setTimeout(30);
        command.setIssuedOn(new DateTime("2021-05-06 07:08:09.5"));
        Properties properties = new Properties();
        // The quote and "<" must be escaped when written as an attribute, and are restored when
        // the message is parsed.
        properties.setProperty("a", "x\"<y");
        command.setProperties(properties);
        command.setPayloads(Arrays.asList("body"));

        // The written message is parsed by the same validating method, so a schema mismatch would
        // throw here.
        String message = CommandQueueModel.toCommandXml(command);

        Command parsed = CommandQueueModel.fromCommandXml(message);
        assertEquals("Notification", parsed.getCommandType());
        assertEquals(Integer.valueOf(30), parsed.getTimeout());
        assertEquals(command.getIssuedOn(), parsed.getIssuedOn());
        assertEquals("x\"<y", parsed.getProperties().getProperty("a"));
        assertEquals(Arrays.asList("body"), parsed.getPayloads());
    }

    @Test(expected = DataException.class)
    public void schemaRejectsInvalidMessage() throws Exception {
        // Fails on the missing commandType or on the non-numeric priority.
        CommandQueueModel.fromCommandXml(INVALID_MESSAGE);
    }
}
