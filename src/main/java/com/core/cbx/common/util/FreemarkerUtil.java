package com.core.cbx.common.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * Renders FreeMarker templates found at the root of the classpath.
 */
public final class FreemarkerUtil {

    /**
     * Built once when the class loads and shared by every call. The Configuration caches loaded
     * templates, so each template is parsed only once.
     */
    private static final Configuration CONFIGURATION = createConfiguration();

    private FreemarkerUtil() {
    }

    /**
     * Renders the template with the model.
     *
     * @param templateName the template file name on the classpath, such as "configException.ftl"
     * @param model the values the template reads
     * @return the rendered text
     * @throws IOException if the template cannot be found or read
     * @throws TemplateException if rendering fails
     */
    public static String processTemplateIntoString(final String templateName, final Map<String, Object> model)
            throws IOException, TemplateException {
        // A name that is not found throws TemplateNotFoundException, which is an IOException.
        final Template template = CONFIGURATION.getTemplate(templateName);
        final StringWriter writer = new StringWriter();
        template.process(model, writer);
        return writer.toString();
    }

    private static Configuration createConfiguration() {
        final Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
        // The "/" base resolves names from the classpath root, not from this class's package.
        cfg.setTemplateLoader(new ClassTemplateLoader(FreemarkerUtil.class, "/"));
        // Templates are read as UTF-8 whatever the platform encoding.
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }
}
