/*
 * Drops and recreates the zt_ test tables and three stored procedures by running the DDL array in
 * order through the given Db, so each run starts from empty tables. The only seeded row is the
 * 'zt_doc' entry in zt_sn_lock.
 */
package zwebtest.db;

import net.quavadex.core.db.Db;

/** Test tables (zt_ prefix, shared database), created afresh. */
public class Schema {
  /**
   * Order matters here. Every drop comes before its create, so rerunning on a shared database
   * replaces objects instead of colliding. The zt_sn_lock insert follows its create statement.
   */
  static final String[] DDL = {
    "drop table if exists zt_emp", "drop table if exists zt_dept", "drop table if exists zt_doc",
    "drop table if exists zt_sn_lock", "drop table if exists zt_city", "drop table if exists zt_site", "drop procedure if exists zt_dept_names",
    "drop procedure if exists zt_add_dept", "drop procedure if exists zt_suffix",
    "create table zt_dept(id bigint auto_increment primary key, name varchar(20) unique, cat varchar(20))",
    "create table zt_emp(id bigint auto_increment primary key, name varchar(20), dept_id bigint,"
        + " ver int, created datetime, modified datetime)",
    "create table zt_doc(id bigint auto_increment primary key, sn varchar(20) unique, title varchar(20))",
    "create table zt_sn_lock(table_name varchar(40) primary key)",
    "insert into zt_sn_lock values('zt_doc')",
    "create table zt_city(id bigint auto_increment primary key, name varchar(20))",
    "create table zt_site(id bigint auto_increment primary key, name varchar(20), parent_id bigint)",
    "create procedure zt_dept_names(in c varchar(20)) select name from zt_dept where cat = c order by name",
    "create procedure zt_add_dept(in n varchar(20)) insert into zt_dept(name, cat) values(n, 'proc')",
    "create procedure zt_suffix(inout s varchar(20)) set s = concat(s, '!')",
  };

  /**
   * Runs each DDL statement in array order, one execute call per statement.
   */
  public static void create(Db db) {
    for (String sql : DDL) {
      db.execute(sql);
    }
  }
}
