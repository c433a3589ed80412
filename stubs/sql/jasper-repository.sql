-- Stand-in for the repository database of a JasperReports Server (the "jasper" data source,
-- resource.ds3 in DBSetting.properties), which can't be had here: only the tables that
-- task.handler.SyncUserRepositoryHandler keeps in step with the users and roles of this platform
-- (statements: src/main/resources/mapper/SyncUserRepositoryMapper.xml). A tenant stands for a domain, by its id;
-- the root domain "/" is the tenant "organizations", which holds ROLE_USER, the role every user gets.
-- Users and roles take their ids from HIBERNATE_SEQUENCE.

CREATE TABLE JITENANT (
    ID NUMBER(19) NOT NULL PRIMARY KEY,
    TENANTID NVARCHAR2(100) NOT NULL UNIQUE
);

CREATE TABLE JIUSER (
    ID NUMBER(19) NOT NULL PRIMARY KEY,
    USERNAME NVARCHAR2(100) NOT NULL,
    TENANTID NUMBER(19) NOT NULL REFERENCES JITENANT (ID),
    FULLNAME NVARCHAR2(100),
    EMAILADDRESS NVARCHAR2(100),
    ENABLED NUMBER(1),
    UNIQUE (USERNAME, TENANTID)
);

CREATE TABLE JIROLE (
    ID NUMBER(19) NOT NULL PRIMARY KEY,
    ROLENAME NVARCHAR2(100) NOT NULL,
    TENANTID NUMBER(19) NOT NULL REFERENCES JITENANT (ID),
    UNIQUE (ROLENAME, TENANTID)
);

CREATE TABLE JIUSERROLE (
    ROLEID NUMBER(19) NOT NULL REFERENCES JIROLE (ID),
    USERID NUMBER(19) NOT NULL REFERENCES JIUSER (ID),
    PRIMARY KEY (ROLEID, USERID)
);

CREATE SEQUENCE HIBERNATE_SEQUENCE START WITH 1000;

INSERT INTO JITENANT (ID, TENANTID) VALUES (1, 'organizations');
INSERT INTO JIROLE (ID, ROLENAME, TENANTID) VALUES (2, 'ROLE_USER', 1);
