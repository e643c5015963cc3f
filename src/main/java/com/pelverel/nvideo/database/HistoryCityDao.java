/*
 * Provides only the column list for the TableHistoryCity table, with an autoincrement id, a
 * letters column and a city name.
 */
package com.pelverel.nvideo.database;

public final class HistoryCityDao {

    static String createTableSql() {
        String createSql = "TableHistoryCity ("
                + "history_city_id Integer primary key autoincrement, "
                + "name_letters Varchar(255), "
                + "city_name Varchar(100)  "
                + ")";
        return createSql;
    }

}
