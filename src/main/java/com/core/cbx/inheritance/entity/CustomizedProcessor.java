package com.core.cbx.inheritance.entity;

/**
 * A processor configured on a data mapping rule: the class that implements it, its optional
 * template and the stage it runs in ("PreProcessor", "MainProcessor" or "PostProcessor").
 */
public class CustomizedProcessor {

    private String implementationClass;
    /**
     * Stays null when the processor has no template.
     */
    private String templateId;
    /**
     * Plain text that this class never checks against the three stage names.
     */
    private String type;

    public String getImplementationClass() {
        return implementationClass;
    }

    public void setImplementationClass(String implementationClass) {
        this.implementationClass = implementationClass;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
