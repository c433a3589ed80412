package com.core.cbx.security.user;

import org.springframework.security.authentication.dao.SaltSource;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The salt of a stored password is the user's login id, as security.acl.UserUtil.encodePassword
 * and security.PasswordGenerator encode it. (The user name of a CntUser is "loginId@domainId", so
 * a salt source on the user name would not match.)
 */
public class LoginIdSaltSource implements SaltSource {

    @Override
    public Object getSalt(UserDetails user) {
        // Works only for CntUser; any other UserDetails implementation makes this cast throw
        // ClassCastException.
        return ((CntUser) user).getAttribute("loginId");
    }
}
