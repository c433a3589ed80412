/*
 * Applies an XSL template, set through setRuleContent, to an entity serialized as XML and parses
 * the transformer output back into an entity. processTransform builds a new entity with the
 * destination's name and version from the source's XML, while processUpdate rewrites the given
 * entity's content in place. Each call compiles the template afresh. When a user is set, every key
 * of the user entity is passed as a stylesheet parameter.
 */
package com.core.cbx.inheritance.transform;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.user.CntUser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.filters.StringInputStream;

public class XSLTProcessor extends AbstractDMRProcessor
{

	private byte[] xslContent;
	private CntUser user;
	private final CNTLogger logger = LogFactory.getLogger(JavaScriptProcessor.class);

	@Override
	public DynamicEntity processTransform(DynamicEntity seo, DynamicEntity deo) throws Exception
	{
		if (xslContent == null)
		{
			logger.error("01500007", "No template specified");
			return deo;
		}

		Source xsl = new StreamSource(new ByteArrayInputStream(xslContent));
		// The source entity is the XSL input; deo supplies only the entity name and version of the
		// result, and its own content is not read.
		Source source = new StreamSource(new StringInputStream(DynamicEntityModel.getEntityAsXml(seo)));
		Writer output = new StringWriter();

		Result result = new StreamResult(output);

		Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
		setUserParameter(transformer);
		transformer.transform(source, result);
		if (logger.isDebugEnable())
		{
			logger.debug("output: " + output.toString());
		}
		DynamicEntity resultEntity = DynamicEntityModel.toDynamicEntity(deo.getEntityName(), deo.getEntityVersion(),
			output.toString());

		return resultEntity;
	}
	
	private void setUserParameter(Transformer transformer)
	{
		if (user == null)
		{
			logger.info("User object is null and no parameter was set.");
			return;
		}
		
		// Each user entity key becomes a parameter of the same name, whose value is read through
		// getAttribute on the user.
		for (String uiKey : user.getUserEntity().keySet())
		{
			transformer.setParameter(uiKey, user.getAttribute(uiKey));
		}
	}

	@Override
	public void processUpdate(DynamicEntity entity) throws Exception
	{
		if (xslContent == null)
		{
			logger.error("01500007", "No template specified");
			return;
		}

		Source xsl = new StreamSource(new ByteArrayInputStream(xslContent));
		Source source = new StreamSource(new StringInputStream(DynamicEntityModel.getEntityAsXml(entity)));
		Writer output = new StringWriter();

		Result result = new StreamResult(output);

		Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
		setUserParameter(transformer);
		transformer.transform(source, result);
		DynamicEntity resultEntity = DynamicEntityModel.toDynamicEntity(entity.getEntityName(),
			entity.getEntityVersion(), output.toString());

		// Clearing and then copying keeps the caller's reference valid, so lists holding this
		// entity, such as the container's result list, see the updated content.
		entity.clear();
		entity.putAll(resultEntity);
	}

	@Override
	public void setRuleContent(Object content)
	{
		// Other content types are ignored and leave any earlier template in place; a String is
		// turned into bytes with the platform default charset.
		if (content instanceof byte[])
			xslContent = (byte[]) content;
		else if (content instanceof String)
			xslContent = ((String) content).getBytes();
	}

	@Override
	public void setUser(CntUser user)
	{
		this.user = user;
	}

}
