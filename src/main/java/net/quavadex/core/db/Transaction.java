/*
 * Base for a unit of work spanning every connection that ConnectionThreadLocal holds for the
 * current thread. Transactions.execute calls begin, run, commit or rollback, and close in that
 * order. Only the instance whose begin took the thread lock (isFirst) commits, closes connections
 * and unlocks. An instance that finds the lock already held joins the outer one and leaves those
 * steps to it.
 */
package net.quavadex.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.quavadex.core.util.CommonUtil;

public abstract class Transaction {
 public static final Logger logger = Logger.getLogger(Transaction.class.getName());


 private boolean isFirst = false;
 private boolean isRollback = false;

 private String id;

 public Transaction() {
  this.id = CommonUtil.uuid();
 }

 public String getId() {
  return id;
 }

 private Map<String, Object> context = new HashMap<>();

 public Map<String, Object> getContext() {
  return context;
 }

 /**
  * 开启事务
  *
  * @throws SQLException
  */
 public void begin(int level) throws SQLException {
  if (ConnectionThreadLocal.isLocked() == false) {
   isFirst = true;
   ConnectionThreadLocal.lock(level);
  }

 }

 public abstract void run() throws Throwable;

 /**
  * 回滚事务 (a joined transaction's rollback rolls back the outermost one too)
  *
  * @throws SQLException
  */
 public void rollback() throws SQLException {
   // Setting the thread-wide flag lets the lock owner's isRollback see a rollback requested by a
   // joined instance, so the owner skips its commit.
   ConnectionThreadLocal.markRollback();
   Map<String, Connection> conns = ConnectionThreadLocal.getConnections();
   if (conns == null || conns.isEmpty()) {
    return;
   }

   for (String dsKey : conns.keySet()) {
    Connection conn = conns.get(dsKey);
    if (conn == null) {
     continue;
    }

    conn.rollback();
    logger.info("rollback connection->" + conn);
   }

   isRollback = true;
 }

 public boolean isRollback(){
  // For the lock owner, a rollback marked by any joined transaction on the same thread also
  // counts.
  return isRollback || (isFirst && ConnectionThreadLocal.isRollback());
 }

 /**
  * 提交事务
  *
  * @throws SQLException
  */
 public void commit() throws SQLException {
  if (isFirst) {
   if (isRollback) {
    return;
   }

   Map<String, Connection> conns = ConnectionThreadLocal.getConnections();
   if (conns == null || conns.isEmpty()) {
    return;
   }

   for (String dsKey : conns.keySet()) {
    Connection conn = conns.get(dsKey);
    if (conn == null) {
     continue;
    }

    conn.commit();
    logger.info("commit connection->" + conn);
   }

  }
 }

 public void close() {
  if (isFirst) {

   try {
    Map<String, Connection> conns = ConnectionThreadLocal.getConnections();
    if (conns == null || conns.isEmpty()) {
     return;
    }

    for (String dsKey : conns.keySet()) {
     Connection conn = conns.get(dsKey);
     if (conn == null) {
      continue;
     }
     // Each close failure is printed and skipped so the remaining connections still close.
     try {
      conn.close();
      logger.info("close connection->" + conn);
     } catch (Throwable e) {
      e.printStackTrace();
     }
    }
   } finally {
    // Unlocking in finally frees the thread even when no connections were registered.
    ConnectionThreadLocal.unlock();
   }

  }

 }

}
