/*
 * Holds the database file name, schema version and table-creation SQL that DatabaseHelper uses
 * when it builds the database.
 */
package com.taobao.ecoupon.transaction.citys;

public class DBConst {

    static final String DB_FILE_NAME = "ecoupon.db";
    
    static final int DB_VERSION = 1;

    /**
     * Statements run by index: 0 builds citytable, whose hotcity column defaults to 0, and 1
     * builds aucsearch.
     */
    static final String[] CREATE_TABLE = {
        //城市表 0
        "CREATE TABLE [citytable] ( " +
        "[cityId] INTEGER PRIMARY KEY," +
        "[spellFullName] VARCHAR2(100)," +
        "[spellShortName] VARCHAR2(20)," +
        "[chineseName] VARCHAR2(20)," +
        "[areaCode] INTEGER," +
        "[posx] LARGEINT," +
        "[posy] LARGEINT," +
        "[updatetime] VARCHAR2(20)," +
        "[hotcity] INTEGER DEFAULT 0)",
        //搜索表 1
        "CREATE TABLE [aucsearch] (" +
        "[id] VARCHAR2(20), [key] VARCHAR2(20)" +
        ")",
        
    };
}
