package com.core.cbx.resource.build;

import static org.junit.Assert.assertTrue;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The settings and system message tasks, run by Ant from a build file as the README shows, write
 * an UPDATE for a row the database holds and an INSERT for a new one.
 */
public class SqlGeneratorTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theTasksUpdateExistingRowsAndInsertNewOnes() throws Exception {
        BaseStartUpTest.boot();
        AuthenticationUtil.systemTempLogin();
        DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
        domain.setId("sqlGenDomain");
        domain.put("domainId", "sqlGenDomain");
        domain.put("name", "SQL generator domain");
        domain.put("parentId", "/");
        DynamicEntityModel.saveEntity(domain);
        AuthenticationUtil.systemTempLogout();
        try {
            write("config.txt", "TYPE,KEY,VALUE,DOMAINID,DESCRIPTION,CATEGORY\n"
                    + "string,sys.mode,prod,/,Run mode,system\n"
                    + "string,sys.mode,dev,sqlGenDomain,Run mode,system\n");
            write("messages.txt", "ID,TYPE,LOCALE,MESSAGE\n"
                    + "000001,fatal,en,A system error occurred!\n"
                    + "H15001,info,en,A new message\n");
            write("build.xml", "<project default='sql'>"
                    + "<taskdef name='configSql' classname='com.core.cbx.resource.build.SystemConfigSqlGenerator'/>"
                    + "<taskdef name='messageSql' classname='com.core.cbx.resource.build.SystemMessageSqlGenerator'/>"
                    + "<target name='sql'>"
                    + "<configSql resourceFile='${dir}/config.txt' delimiter=',' startLine='-1' endLine='-1' overwrite='true'"
                    + " targetFileName='${dir}/config.sql'/>"
                    + "<messageSql resourceFile='${dir}/messages.txt' delimiter=',' startLine='-1' endLine='-1' overwrite='true'"
                    + " targetFileName='${dir}/messages.sql'/>"
                    + "</target></project>");
            Project project = new Project();
            project.init();
            project.setUserProperty("dir", folder.getRoot().getAbsolutePath());
            ProjectHelper.configureProject(project, new File(folder.getRoot(), "build.xml"));
            project.executeTarget("sql");
        } finally {
            AuthenticationUtil.systemTempLogin();
            DynamicEntityModel.deleteEntity("Domain", "sqlGenDomain");
            // the tasks keep their backend login on this thread, as an Ant run would
            SecurityContextHolder.clearContext();
        }

        String config = read("config.sql");
        assertTrue(config, config.contains("VALUE = 'prod', DESCRIPTION = 'Run mode' WHERE KEY ='sys.mode' AND DOMAIN_ID = '/'"));
        assertTrue(config, config.contains("'string', 'sys.mode', 'dev', 'sqlGenDomain', 'Run mode');"));
        String messages = read("messages.sql");
        assertTrue(messages, messages.contains("MESSAGE = 'A system error occurred!'"));
        assertTrue(messages, messages.contains("'H15001', 'info', 'en', 'A new message', sysdate, 'system');"));
    }

    private void write(String name, String content) throws Exception {
        FileUtils.writeStringToFile(new File(folder.getRoot(), name), content, "UTF-8");
    }

    private String read(String name) throws Exception {
        return FileUtils.readFileToString(new File(folder.getRoot(), name), "UTF-8");
    }
}
