package com.core.cbx.security;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.startup.BaseStartUpTest;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Set-up of the login tests: the booted database, the security beans the launchers load, and a
 * password of the tests' own for a user (the repository holds none).
 */
public final class LoginTestSupport {

    private static boolean securityLoaded;

    private LoginTestSupport() {
    }

    /** Boots once and loads the spring beans as task.Laucher does. */
    public static synchronized void boot() throws Exception {
        BaseStartUpTest.boot();
        if (!securityLoaded) {
            new ClassPathXmlApplicationContext("classpath*:spring/*.xml");
            securityLoaded = true;
        }
    }

    /** Boots with the password of the backend login (system), which task.TaskModel reads once, when loaded. */
    public static void bootBackend(String password) throws Exception {
        System.setProperty("cbx.backendLoginPassword", password);
        boot();
        setPlainPassword("system", password);
    }

    /** Stores the encoded password of the user, through the data layer so its cache agrees. */
    public static void setPassword(String loginId, String encodedPassword) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", loginId, false);
            user = DynamicEntityModel.getFullEntity("User", user.getId());
            user.setInitiated();
            user.putValue("password", encodedPassword);
            DynamicEntityModel.saveEntity(user);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /** Stores the password encoded as security.acl.UserUtil encodes it. */
    public static void setPlainPassword(String loginId, String plainPassword) throws Exception {
        setPassword(loginId, UserUtil.encodePassword(loginId, plainPassword));
    }

    /** Deletes the entities of the name that match the restriction (the tests' clean-up). */
    public static void delete(String entityName, Restriction restriction) throws Exception {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(restriction);
        for (DynamicEntity entity : DynamicEntityModel.findEntities(criterion, false)) {
            DynamicEntityModel.deleteEntity(entityName, entity.getId());
        }
    }
}
