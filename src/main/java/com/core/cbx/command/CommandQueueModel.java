/*
 * Converts command entities to and from an XML string, and offers two command-queue helpers.
 * toCommandXml writes the fields in a fixed order by string concatenation, escaping text values
 * and wrapping payloads in CDATA. fromCommandXml checks the string against the Command.xsd schema
 * from the classpath while parsing, then copies each child of the first command element onto a new
 * entity: properties and payloads are handled separately, and other fields are set by bean
 * property name. The class keeps no state beyond its logger. Its last two methods start a JMS
 * listener for a command type and read the heartbeat interval from system configuration.
 */
package com.core.cbx.command;

import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.jms.JmsModel;
import com.core.cbx.security.AuthenticationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class CommandQueueModel {


	/**
	 * Prepended to every non-empty output. parseXML reads through a StringReader, so this encoding
	 * declaration does not drive decoding there.
	 */
	private static final String XML_DECLARE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";


	private static final CNTLogger LOGGER = LogFactory
			.getLogger(CommandQueueModel.class);
	

	private CommandQueueModel() {

	}
	
   
    public static String toCommandXml(com.core.cbx.command.entity.Command command) throws DataException{
		// ObjectUtils.toString turns null into an empty string, so a null command, or one whose
		// toString is empty, yields an empty string instead of an exception.
		if(StringUtils.isEmpty(ObjectUtils.toString(command))){
			return "";
		}	
		StringBuffer sb = new StringBuffer();

		sb.append(XML_DECLARE);
		sb.append("<command>");
		
		// The required flag writes id, commandType, domainId, loginId and reference even when
		// null, as empty elements such as <id></id>. The other scalar fields are left out when
		// null.
		addXMLElement(sb,"id",command.getId(), true);
		addXMLElement(sb,"commandType",command.getCommandType(), true);
		addXMLElement(sb,"domainId",command.getDomainId(), true);
		addXMLElement(sb,"loginId",command.getLoginId(), true);
		addXMLElement(sb,"actionId",command.getActionId());
		addXMLElement(sb,"priority",command.getPriority());
		addXMLElement(sb,"dependencyGroup",command.getDependencyGroup());
		addXMLElement(sb,"category",command.getCategory());
		addXMLElement(sb,"timeout",command.getTimeout());
		addXMLElement(sb,"reference",command.getReference(), true);
		addXMLElement(sb,"reference1",command.getReference1());
		addXMLElement(sb,"reference2",command.getReference2());
		addXMLElement(sb,"reference3",command.getReference3());
		// issuedOn is formatted only when present; fromCommandXml reads it back through
		// parseXmlDateTime.
		addXMLElement(sb,"issuedOn",null==command.getIssuedOn()?null:command.getIssuedOn().format(CommandConstants.XML_DATETIME_FORMAT));
		addPropertiesElement(sb,command.getProperties());
		addPayloadsElement(sb,command.getPayloads());

		sb.append("</command>");
		
		return sb.toString();
	}

   
   	/**
	 * Appends an optional XML element, e.g. <id>123</id>, when its value is not null.
	 * 
	 * @param sb the buffer to append to
	 * @param elementId the element name
	 * @param elemantValue the element value
	 */
	private static void addXMLElement(StringBuffer sb, final String elementId, final Object elemantValue) {
		addXMLElement(sb, elementId, elemantValue, false);
	}
	
	/**
	 * Only the value is escaped through CharacterUtil.encodeXML; the element name goes in as
	 * given, and every caller passes a literal. Example: ("priority", null, false) appends
	 * nothing, while ("id", null, true) appends <id></id>.
	 */
	private static void addXMLElement(StringBuffer sb, final String elementId, final Object elemantValue, final boolean required){
		if (required || elemantValue != null){
			sb.append("<" + elementId + ">");
			sb.append(CharacterUtil.encodeXML(ObjectUtils.toString(elemantValue)));
			sb.append("</" + elementId + ">");
		}
	}

	/**
	 * Each entry becomes a property element with escaped name and value attributes. A null
	 * Properties writes nothing, and an empty one writes <properties></properties>. Entries come
	 * out in the Hashtable's iteration order, not in insertion order.
	 */
	private static void addPropertiesElement(StringBuffer sb, final Properties properties) {
		if (properties != null){
			sb.append("<properties>");
			Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
			 while(it.hasNext()) {
			        Map.Entry entry = (Map.Entry)it.next();
			        sb.append("<property name=\""+CharacterUtil.encodeXML(ObjectUtils.toString(entry.getKey())) + "\" value=\"" + CharacterUtil.encodeXML(ObjectUtils.toString(entry.getValue()))+ "\"/>");
			   } 
			sb.append("</properties>");
		}	
	}
	
	/**
	 * Payload strings go inside CDATA without escaping, so markup in them is read back as text. A
	 * null list writes nothing.
	 */
	private static void addPayloadsElement(StringBuffer sb, final List<String> payloads){
		if (payloads != null){
			sb.append("<payloads>");
			Iterator<String> it = payloads.iterator();
			 while(it.hasNext()) {
			       String value = it.next();
			       sb.append("<payload><![CDATA["+value + "]]></payload>");
			   }
			sb.append("</payloads>");
		}
		

	}
	
	/**
	 * Throws DataException for an empty or schema-invalid string before any field is mapped.
	 */
	public static com.core.cbx.command.entity.Command fromCommandXml(String commandXml) throws DataException {
		Document doc = parseXML(commandXml);
		return documentToCommand(doc);		
	}

	private static com.core.cbx.command.entity.Command documentToCommand(Document doc) throws DataException {
		com.core.cbx.command.entity.Command command = new com.core.cbx.command.entity.Command();
		
		// Only the first command element is read, and only its direct element children; the type
		// check below skips text and whitespace nodes.
		final NodeList nodes = doc.getElementsByTagName("command").item(0).getChildNodes();
        for(int i=0; i<nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {   
                Element element = ((Element) nodes.item(i));
                final String nodeName = element.getNodeName();
                
                if ("properties".equals(nodeName)) {
                	NodeList childNodes = element.getChildNodes();
                	Properties properties = new Properties();
                	for(int j=0; j<childNodes.getLength(); j++) {
                		Node childNode = childNodes.item(j);
                		if(childNode.getNodeType() == Node.ELEMENT_NODE){
                			// getAttribute returns an empty string for a missing attribute, so
                			// nameless properties are dropped. A repeated name keeps the last
                			// value.
                			String key = ObjectUtils.toString(((Element)childNode).getAttribute("name"));
                			String value = ObjectUtils.toString(((Element)childNode).getAttribute("value"));
                			if(StringUtils.isNotEmpty(key)){
                				properties.put(key, value);
                			}
                		}
                	}
                	command.setProperties(properties);
                } else if ("payloads".equals(nodeName)) {
                	List<String> payloads = new ArrayList<String>();
                	NodeList childNodes = element.getChildNodes();
                	for(int j=0; j<childNodes.getLength(); j++) {
                		Node childNode = childNodes.item(j);
                		if(childNode.getNodeType() == Node.ELEMENT_NODE){
                			// getTextContent includes CDATA text, so this recovers what
                			// addPayloadsElement wrote.
                			String textContent = ObjectUtils.toString(childNode.getTextContent());
                			payloads.add(textContent);
                		}
                	}
                	command.setPayloads(payloads);
                } else {
                	// Other elements map by name onto the command's bean properties
                	try {
        	            // Empty text leaves the property at its default, so an empty required
        	            // element such as <id></id> reads back as unset, not as an empty string.
        	            // DateTime properties are built by parseXmlDateTime; BeanUtils converts
        	            // other types from the string.
        	            Class ptyClass = PropertyUtils.getPropertyType(command, nodeName);
						String textContent = ObjectUtils.toString(element.getTextContent());
						if (StringUtils.isNotEmpty(textContent)) {
							if (DateTime.class == ptyClass) {
								BeanUtils.setProperty(command, nodeName,
										parseXmlDateTime(textContent));
							} else {
								BeanUtils.setProperty(command, nodeName,
										textContent);
							}
						}
					} catch (NoSuchMethodException e) {
						// Each reflection failure is logged and rethrown as a DataException with
						// its own code, so callers deal with one exception type.
						LOGGER.error("01070009","NoSuchMethodException.",e);
						throw new DataException("01070009", "NoSuchMethodException.", e);
					} 
					catch (DOMException e) {
						LOGGER.error("01070006","DOMException.",e);
						throw new DataException("01070006", "DOMException.", e);
					}
					catch (IllegalAccessException e) {
						LOGGER.error("01070007","IllegalAccessException.",e);
						throw new DataException("01070007", "IllegalAccessException.", e);
					}
					catch (InvocationTargetException e) {
						LOGGER.error("01070008","InvocationTargetException.",e);
						throw new DataException("01070008", "InvocationTargetException.", e);
					}
                }
            }
        }
		
        return command;	
	}
	
	private static Document parseXML(final String commandXml) throws DataException {	
		// Empty input is rejected before any parser is built, and it has its own error code.
		if (StringUtils.isEmpty(commandXml)){
			LOGGER.error("01070010","Not allow empty XML string.");
    		throw new DataException("01070010", "Not allow empty XML string.");    		
		}
    	
    	InputStream schemaInputStream = null;
    	Reader docReader = null;
    	Document doc = null;
    	try {
    		DocumentBuilderFactory docFactory= DocumentBuilderFactory.newInstance();
    		// With this feature set, a document that carries a DOCTYPE declaration fails to parse.
    		docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    		    		
    		// The relative path resolves against this class's package on the classpath. The
    		// finally block closes the stream.
    		schemaInputStream =CommandQueueModel.class.getResourceAsStream(CommandConstants.XSD_FILE_PATH);
    		Source schemaSource = new StreamSource(schemaInputStream);
    		
    		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    		
            Schema schema = schemaFactory.newSchema(schemaSource);          
            // Attaching the schema makes the parser validate; the error handler makes a schema
            // error fail the parse.
            docFactory.setSchema(schema);
            
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();    		
            // DefaultHandler ignores warnings and already throws on fatal errors. Overriding error
            // is what turns recoverable validation errors into a SAXException.
            docBuilder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
    		docReader = new StringReader(commandXml);
    		InputSource docSource = new InputSource(docReader);
    		doc = docBuilder.parse(docSource); 
    		
		} catch (SAXException e) {
    		// Schema violations and malformed XML both arrive here and share code 01070002.
    		LOGGER.error("01070002","Invalid XML format.",e);
    		throw new DataException("01070002", "Invalid XML format.", e);    		
		} catch (IOException e) {
    		LOGGER.error("01070001","Can not find XML file.",e);
    		throw new DataException("01070001", "Can not find XML file.");    	
		}catch(ParserConfigurationException e){
    		LOGGER.error("01070003","Parser configuration exception.",e);
    		throw new DataException("01070003", "Parser configuration exception.", e);    
    	} finally{
			// closeQuietly accepts null, so cleanup still works when a step failed before a stream
			// was opened.
			IOUtils.closeQuietly(schemaInputStream);
			IOUtils.closeQuietly(docReader);			  
		}
		return doc;
	}

	private static boolean validateXML(final String commandXml) throws DataException {
		boolean ret = false;
		
		InputStream is = null;
		Reader reader = null;
		try {
		    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			is = CommandQueueModel.class.getClass().getResourceAsStream(CommandConstants.XSD_FILE_PATH);
		    Schema schema = factory.newSchema(new StreamSource(is));
		    Validator validator = schema.newValidator();

		    reader = new StringReader(commandXml);
		    Source source = new StreamSource(reader);
		    validator.validate(source);
		    
		    ret = true;
		} catch (SAXException e) {
			ret = false;
			LOGGER.error("01070002","Invalid XML format.",e);
    		throw new DataException("01070002", "Invalid XML format.", e);  
		} catch (IOException e1) {
			LOGGER.error("01070001","Can not find XML file.",e1);
    		throw new DataException("01070001", "Can not find XML file.", e1);  
		} finally{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(reader);
		}
		 return ret;
   }

	// Replaces the XML date-time 'T' separator with a space before parsing
	private static DateTime parseXmlDateTime(String dateTime) {
		// StringUtils.replace swaps every 'T' in the text, not just the first; the DateTime
		// constructor then parses the result.
		return new DateTime(StringUtils.replace(dateTime, "T", " "));
	}
	
	
	
	public static void startCommandMessageListener(CommandMessageListener listener) throws DataException {
		// The listener's own command type is passed to JmsModel along with the listener.
		final String commandType = listener.getCommandType();
		JmsModel.startMessageListener(listener, commandType);
    }
    
    
    
    public static long getSystemHeartbeatInterval() {
    	String heartbeat = "";
    	// Any failure here, including a null user from getUser(), falls back to an empty value and
    	// then to the default.
    	try{
    		heartbeat = SystemConfigManager.getInstance().getConfigValue(CommandConstants.SYS_CONFIG_SYSTEM_COMMAND_HEARTBEAT, AuthenticationUtil.getUser().getDomainId());
    	}catch (Exception e) {
    		heartbeat = "";
		}
    	
    	if (StringUtils.isEmpty(heartbeat)){
    		heartbeat = CommandConstants.DEFAULT_HEARTBEAT;
    	}
		// Example: with no configured value, "120" is used and 120 is returned. A configured value
		// that is not a whole number throws NumberFormatException, because this parse sits outside
		// the try.
		return Long.parseLong(heartbeat);
    }

}
