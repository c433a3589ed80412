package com.core.cbx.startup;

import static org.junit.Assert.assertEquals;

import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.shutdown.WebShutDown;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet container's start and stop.
 */
public class WebStartUpTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The once-only boot must come first, because WebStartUp reads the labels from the booted
        // database.
        BaseStartUpTest.boot();
    }

    @Test
    public void startsWithTheLabelsAndStops() throws Exception {
        WebStartUp.run();
        assertEquals("Draft", LabelManager.getInstance().getLabel("lbl.editingStatus.draft", "en", "/"));
        WebShutDown.run();
    }
}
