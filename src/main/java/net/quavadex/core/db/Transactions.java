/*
 * Drives a Transaction through begin, run, commit-or-rollback and close, calling a listener hook
 * after each step. A rollback happens when run throws or when the transaction reports isRollback.
 * A failed rollback is printed and reported to the listener but never replaces the original error.
 * Exceptions are rethrown unchecked, and close always runs.
 */
package net.quavadex.core.db;

import java.sql.Connection;
import java.util.logging.Logger;

import net.quavadex.core.ZWeb;

public class Transactions {
 public static final Logger logger = Logger.getLogger(Transactions.class.getName());

 public static void execute(Transaction transaction) {
  // The default isolation level is read committed.
  execute(Connection.TRANSACTION_READ_COMMITTED, transaction);
 }

 /**
  * No-op default so the hooks can be called without null checks; setListener replaces it for all
  * threads.
  */
 private static Listener listener = new Listener() {
  public void init(ZWeb zweb) {}
  public void afterBegin(int level, Transaction transtion) {}
  public void afterRun(Transaction transtion) {}
  public void afterCommit(Transaction transtion) {}
  public void afterRollback(Transaction transtion) {}
  public void afterRollbackException(Throwable e, Transaction transtion) {}
  public void afterClose(Transaction transtion) {}
  public void afterRunException(Throwable e, Transaction transtion) {}
 };

 public static void setListener(Listener aListener){
  listener = aListener;
 }

 /**
  * 执行事务
  *
  * @param level 事务级别
  */
 public static void execute(int level, Transaction transaction) {
  // 执行事务
  try {
   // 开启事务
   transaction.begin(level);
   listener.afterBegin(level, transaction);
   // 执行事务
   transaction.run();
   listener.afterRun(transaction);
   // 事务提交
   if (transaction.isRollback()) {
    handleRollback(transaction);
   } else {
    transaction.commit();
    listener.afterCommit(transaction);
   }
  } catch (Throwable e) {
   listener.afterRunException(e, transaction);
   // 回滚事务
   handleRollback(transaction);
   throw toRuntimeException(e);
  } finally {
   // 关闭事务，关闭数据库连接
   transaction.close();
   listener.afterClose(transaction);
  }
 }

 private static void handleRollback(Transaction transaction){
  try {
   transaction.rollback();
   listener.afterRollback(transaction);
  } catch (Throwable e2) {
   e2.printStackTrace();
   listener.afterRollbackException(e2, transaction);
  }
 }

 /**
  * Unchecked exceptions pass through unchanged; checked exceptions and errors are wrapped with the
  * same message.
  */
 private static RuntimeException toRuntimeException(Throwable e) {
  RuntimeException r = null;
  if (e instanceof RuntimeException) {
   r = (RuntimeException) e;
  } else {
   r = new RuntimeException(e.getMessage(), e);
  }
  return r;
 }

 /**
  * 监听事务
  */
 public static interface Listener {
  void init(ZWeb zweb);
  void afterBegin(int level, Transaction transaction);
  void afterRun(Transaction transaction);
  void afterCommit(Transaction transaction);
  void afterRollback(Transaction transaction);
  void afterRollbackException(Throwable e, Transaction transaction);
  void afterClose(Transaction transaction);
  void afterRunException(Throwable e, Transaction transaction);
 }

}
