-- The reporting schema: the tables that task.handler.ReportingDataExtractor fills on the "reporting"
-- data source (resource.ds2 in DBSetting.properties), one row per entity of an extracted document
-- (SID, the entity's id) under the id of its document (DOC_ID). Which entity goes to which table
-- and column is the reporting definition (CNT_REPORTING_ENTITY_DEF, CNT_REPORTING_FIELD_DEF of
-- db/schema.sql); db/data.sql defines module lookup of domain "/" for these tables.

-- module lookup: LookupBook and its entries
CREATE TABLE RPT_LOOKUP_BOOK (
    SID VARCHAR2(64) NOT NULL PRIMARY KEY,
    DOC_ID VARCHAR2(64),
    REF_NO NVARCHAR2(1000),
    NAME NVARCHAR2(1000),
    DESCRIPTION NVARCHAR2(1000)
);

CREATE TABLE RPT_LOOKUP_BOOK_ENTRY (
    SID VARCHAR2(64) NOT NULL PRIMARY KEY,
    DOC_ID VARCHAR2(64),
    NAME NVARCHAR2(1000),
    QTY NUMBER(30,10)
);
