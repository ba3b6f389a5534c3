/*
 * Starts the framework with the db config, takes the default Db and creates the schema once for
 * the class. Every test then runs against the same tables without cleaning up, so each test writes
 * rows under its own names or categories (j12, tx, rb, proc, staff, and so on) and checks counts
 * only within them. The count helper reads without the cache so that rows written by other paths
 * or rolled back are counted as they really are. The tests cover a second data source, CRUD and
 * query forms, transactions and nesting, event handlers, version and audit columns, sequence
 * numbers, cached reads, stored procedures, named SQL, version conflicts and error cases.
 */
package zwebtest.db;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.quavadex.core.SimpleZWeb;
import net.quavadex.core.ZWeb;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.db.Transaction;
import net.quavadex.core.db.Transactions;
import net.quavadex.core.db.VersionConflictException;
import net.quavadex.core.db.ZWebDb;
import net.quavadex.core.util.CommonUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zwebtest.db.model.City;
import zwebtest.db.model.Dept;
import zwebtest.db.model.Doc;
import zwebtest.db.model.Emp;
import zwebtest.db.model.OtherDept;
import zwebtest.db.model.Site;

/** Jobs 12-16 through SimpleZWeb + DbPlugin on MariaDB. */
public class DbJobsTest {

  /**
   * Shared by all tests. The framework is started in start and shut down in stop.
   */
  static ZWeb zweb;
  static Db db;

  /**
   * A plain bean, not a model. Result columns fill it through the setters whose names match the
   * column labels, such as the deptName alias in the join query.
   */
  public static class EmpView {
    private String name;
    private String deptName;
    private int ver;
    public void setName(String name) { this.name = name; }
    public void setDeptName(String deptName) { this.deptName = deptName; }
    public void setVer(int ver) { this.ver = ver; }
  }

  @BeforeClass
  public static void start() {
    zweb = new SimpleZWeb("classpath:db.config.yml").startup();
    db = zweb.getDb();
    Schema.create(db);
  }

  @AfterClass
  public static void stop() {
    zweb.shutdown();
  }

  /**
   * Counts the Dept rows in one category, read past the cache.
   */
  long count(String cat) {
    return db.selectCountByWhereWithoutCache(Dept.class, "cat = ?", cat);
  }

  @Test
  public void job12_dataSourcesAndModelsFromYml() {
    // Model classes map to full table names with the zt_ prefix.
    assertEquals("zt_emp", db.getFullTable(Emp.class));
    assertEquals("zt_city", db.getFullTable(City.class));
    // A class that is not a model has no meta model, so the lookup gives null.
    assertNull(db.getMetaModel(DbJobsTest.class));
    Db other = zweb.getDb("other");
    assertNotSame(db, other);
    // Asking the default Db for "other" gives the same instance the framework returns.
    assertSame(other, db.getDb("other"));
    db.create(new Dept("d12", "j12"));
    // The Dept written through the default Db is counted through other.
    assertEquals(1, other.selectCountByWhere(Dept.class, "cat = ?", "j12"));
    // a model written through "other" keeps the where of an update
    OtherDept od = new OtherDept();
    od.setName("od12");
    od.setCat("w1");
    db.create(od);
    od.setCat("w2");
    // The where clause is applied even though od has an id. The stored cat is still w1, so
    // "nomatch" updates 0 rows, the batch form reports [0], and cat = w1 updates 1.
    assertEquals(0, db.updateByWhere(od, "cat = ?", "nomatch"));
    assertEquals("[0]", Arrays.toString(((ZWebDb) db).batchUpdateByWhere(new Object[] { od }, "cat = ?", "nomatch")));
    assertEquals(1, db.updateByWhere(od, "cat = ?", "w1"));
  }

  @Test
  public void job13_crudAndQueries() {
    Dept[] ds = { new Dept("sales", "biz"), new Dept("dev", "tech"), new Dept("ops", "tech") };
    // All three rows are created and their ids are filled in, as the later getId calls use.
    assertEquals(3, db.batchCreate(ds).length);
    // by table and map: only the row with the map's id
    assertEquals(1, db.update("zt_dept", CommonUtil.arrayToMap("id", ds[0].getId(), "cat", "biz2")).intValue());
    assertEquals(1, count("biz2"));
    Emp ann = new Emp("ann", ds[1]);
    db.create(ann);
    db.create(new Emp("bob", ds[1]));
    Emp got = db.selectById(Emp.class, ann.getId());
    assertEquals(ds[1].getId(), got.getDept().getId());
    // selectById fills only the dept's id. cascadeSelect then loads the referenced row, so the
    // name becomes "dev".
    assertNull(got.getDept().getName());
    assertEquals("dev", db.cascadeSelect(got).getDept().getName());
    Site top = new Site(), sub = new Site();
    top.setName("top");
    db.create(top);
    sub.setParent(top);
    db.create(sub);
    // A model that refers to its own type keeps the parent id.
    assertEquals(top.getId(), db.selectById(Site.class, sub.getId()).getParent().getId());
    assertEquals(ds[2].getId(), db.selectByName(Dept.class, "ops").getId());
    assertEquals(2, db.selectByCategory(Dept.class, "tech").size());
    got.setName("anna");
    // Naming the field limits the update to the name column, and the call reports 1 row.
    assertEquals(1, db.update(got, "name"));
    assertEquals(ann.getId(), db.selectByWhere(Emp.class, "name = ?", "anna").get(0).getId());
    assertEquals("bob", db.selectOneByWhere(Emp.class, "name like ?", "b%").getName());
    // Both tech rows, dev and ops, move to eng, and the count comes back as an Integer.
    assertEquals(2, db.updateByWhere("zt_dept", CommonUtil.arrayToMap("cat", "eng"), "cat = ?", "tech").intValue());
    // Rows come back as Maps keyed by column label; ordering by name puts dev first.
    List<Map> maps = db.select(Map.class, "select name, cat from zt_dept where cat = ? order by name", "eng");
    assertEquals("dev", maps.get(0).get("name"));
    assertEquals(Arrays.asList("anna", "bob"), db.select(String.class, "select name from zt_emp where dept_id = ? order by name", ds[1].getId()));
    assertEquals(Long.valueOf(2), db.selectOne(Long.class, "select count(*) from zt_emp where dept_id = ?", ds[1].getId()));
    EmpView v = db.selectOne(EmpView.class, "select e.name, d.name deptName from zt_emp e join zt_dept d on d.id = e.dept_id where e.name = ?", "bob");
    assertEquals("bob/dev", v.name + "/" + v.deptName);
    assertEquals(2, db.selectCountByWhere(Dept.class, "cat = ?", "eng"));
    assertTrue(db.exists(Emp.class, "name = ?", "bob"));
    assertFalse(db.exists(Emp.class, "name = ?", "zed"));
    // Each argument array is one batch entry, and each entry updates one row.
    int[] rows = db.batchExecute("update zt_dept set cat = ? where name = ?", new Object[] { "x", "sales" }, new Object[] { "x", "ops" });
    assertEquals("[1, 1]", Arrays.toString(rows));
    // rows whose null columns differ, in one batch
    Dept[] mixed = { new Dept("mx1", null), new Dept("mx2", "mix") };
    assertEquals(2, db.batchCreate(mixed).length);
    assertEquals(mixed[1].getId(), db.selectByName(Dept.class, "mx2").getId());
    assertEquals(1, count("mix"));
    // The null cat is stored as NULL, and ordering by name puts mx1 first.
    assertEquals(Arrays.asList(null, "mix"), db.select(String.class, "select cat from zt_dept where name like 'mx%' order by name"));
    mixed[0].setName("mx1b");
    mixed[1].setCat("mix2");
    // A batch update of rows changed in different columns updates one row each.
    assertEquals("[1, 1]", Arrays.toString(db.batchUpdate(mixed)));
    assertEquals(mixed[0].getId(), db.selectByName(Dept.class, "mx1b").getId());
    assertEquals(1, count("mix2"));
    assertEquals(1, db.execute("delete from zt_emp where name = ?", "bob"));
    assertEquals(1, db.deleteById(Emp.class, ann.getId()));
    assertEquals(1, db.deleteByName(Dept.class, "dev"));
    // sales and ops both carry category x after the batch update.
    assertEquals(2, db.deleteByCategory(Dept.class, "x"));
    // Both employees of dev are gone, bob by the raw delete and ann by id.
    assertEquals(0, db.selectCountByWhere(Emp.class, "dept_id = ?", ds[1].getId()));
    try {
      // The Dept was never created, so it has no id and the update is refused.
      db.update(new Dept("noid", "x"));
      fail("an update without @Id value must be refused");
    } catch (Db.DbException expected) {
    }
  }

  @Test
  public void job14_transactionsCommitRollbackAndJoin() {
    // A run that returns normally commits, so t1 and t2 stay.
    Transactions.execute(new Transaction() {
      public void run() {
        db.create(new Dept("t1", "tx"));
        db.create(new Dept("t2", "tx"));
      }
    });
    assertEquals(2, count("tx"));
    try {
      // The exception thrown in run reaches the caller unchanged, and t3 and t4 are undone.
      Transactions.execute(new Transaction() {
        public void run() {
          db.create(new Dept("t3", "tx"));
          db.create(new Dept("t4", "tx"));
          throw new IllegalStateException("boom");
        }
      });
      fail();
    } catch (IllegalStateException expected) {
    }
    Transactions.execute(new Transaction() {
      public void run() throws Throwable {
        db.create(new Dept("t5", "tx"));
        // Calling rollback inside run undoes t5 without throwing.
        rollback();
      }
    });
    assertEquals(2, count("tx"));
    try {
      Transactions.execute(new Transaction() {
        public void run() {
          db.create(new Dept("t6", "tx"));
          // The inner execute joins the outer transaction. The inner one's t7 is visible inside (4
          // = t1, t2, t6, t7), but the outer failure discards both t6 and t7.
          Transactions.execute(new Transaction() {
            public void run() {
              db.create(new Dept("t7", "tx"));
            }
          });
          assertEquals(4, db.selectCountByWhereWithoutCache(Dept.class, "cat = ?", "tx"));
          throw new IllegalStateException("outer fails after the inner one ended");
        }
      });
      fail();
    } catch (IllegalStateException expected) {
    }
    assertEquals(2, count("tx"));
    // an inner rollback rolls the whole transaction back, later work of the outer one too
    Transactions.execute(new Transaction() {
      public void run() {
        db.create(new Dept("t8", "tx"));
        Transactions.execute(new Transaction() {
          public void run() throws Throwable {
            db.create(new Dept("t9", "tx"));
            rollback();
          }
        });
        db.create(new Dept("t10", "tx"));
      }
    });
    assertEquals(2, count("tx"));
  }

  @Test
  public void job15_modelRules() throws Exception {
    final List<String> events = new ArrayList<String>();
    // Receives each event name with its SQL log. The handler is removed right after the two calls
    // so that later statements add nothing.
    Db.DbEventHandler h = new Db.DbEventHandler() {
      public void on(String event, Db.SQLLog log) {
        events.add(event + " " + log.tableName);
      }
    };
    db.addDbEventHandler(h);
    Emp e = new Emp("cy", null);
    db.create(e);
    Emp got = db.selectById(Emp.class, e.getId());
    db.getHandlers().remove(h);
    // Exactly one insert and one query reached the handler.
    assertEquals("[insert zt_emp, query zt_emp]", events.toString());
    // An insert sets the version to 1 and fills the created time.
    assertEquals(Integer.valueOf(1), got.getVer());
    assertNotNull(got.getCreated());
    // Waits over a second so that the modified time can move past the first one.
    Thread.sleep(1100);
    got.setName("cy2");
    assertEquals(1, db.update(got));
    Emp again = db.selectById(Emp.class, e.getId());
    // The update raises the version from 1 to 2 and leaves created unchanged.
    assertEquals(Integer.valueOf(2), again.getVer());
    assertEquals(got.getCreated(), again.getCreated());
    assertTrue(again.getModified().after(got.getModified()));

    Doc d1 = new Doc(), d2 = new Doc();
    d1.setTitle("a");
    d2.setTitle("b");
    db.create(d1);
    db.create(d2);
    // Docs get sequence numbers in creation order.
    assertEquals("D0001 D0002", d1.getSn() + " " + d2.getSn());
    Doc d3 = new Doc();
    d3.setTitle("c");
    // A create limited to title still assigns the next number, D0003, and stores the title.
    db.create(d3, "title");
    assertEquals("D0003 c", db.selectById(Doc.class, d3.getId()).getSn() + " " + db.selectById(Doc.class, d3.getId()).getTitle());
    assertEquals("D0002", db.selectById(Doc.class, d2.getId()).getSn());

    db.execute("insert into zt_city(name) values('a'), ('b')");
    assertEquals(2, db.select(City.class).size());
    // Written through the other Db, so the default Db's cached City list is not purged.
    zweb.getDb("other").execute("insert into zt_city(name) values('c')");
    assertEquals("served from the cache", 2, db.select(City.class).size());
    City c = new City();
    c.setName("d");
    db.create(c);
    // The create through the default Db purges its cache, so the list reloads with all 4 rows.
    assertEquals("purged by the write", 4, db.select(City.class).size());

    db.create(new Dept("p1", "proc"));
    db.create(new Dept("p2", "proc"));
    // Procedure results map to Strings or to Dept beans, in the order the procedure returns them.
    assertEquals(Arrays.asList("p1", "p2"), db.call(String.class, "{call zt_dept_names(?)}", "proc"));
    assertEquals("p1", db.callOne(Dept.class, "{call zt_dept_names(?)}", "proc").getName());
    // a writing procedure commits on its own, and stays with a transaction that holds it
    db.call("{call zt_add_dept(?)}", null, "p3");
    Transactions.execute(new Transaction() {
      public void run() throws Throwable {
        db.call("{call zt_add_dept(?)}", null, "p4");
        rollback();
      }
    });
    // p1, p2 and p3 remain, while p4 went with the rolled-back transaction.
    assertEquals(3, count("proc"));
    final String[] out = new String[1];
    // The callback receives the statement after the call and reads the INOUT parameter at index 1,
    // registered as VARCHAR.
    db.call("{call zt_suffix(?)}", cs -> {
      try {
        out[0] = cs.getString(1);
      } catch (SQLException ex) {
        throw new RuntimeException(ex);
      }
    }, Db.INOUT.param("hi", Types.VARCHAR));
    assertEquals("hi!", out[0]);
  }

  @Test
  public void job16_namedSql() {
    Dept staff = new Dept("s16", "staff");
    db.create(staff);
    db.create(new Emp("nina", staff));
    db.create(new Emp("nora", staff));
    ZWebConfig.SqlConfig sc = zweb.getZWebConfig().getSqlConfig();
    // A named query bound from a map of named values.
    ZWebConfig.SqlConfig.Sql s = sc.getSql("emp_by_name", CommonUtil.arrayToMap("name", "nora"));
    assertEquals("nora", db.select(Emp.class, s).get(0).getName());
    s = sc.getSql("emp_like", "n", 0);
    // The positional arguments become "%n%" and "0".
    assertEquals(Arrays.asList("%n%", "0"), s.args);
    assertEquals(Arrays.asList("nina", "nora"), db.select(String.class, s));
    s = sc.getSql("emp_in_dept", null, true);
    // With a null first argument and true, only "staff" remains as a bound argument. The result
    // order nora then nina comes from the query itself.
    assertEquals(Arrays.asList("staff"), s.args);
    assertEquals(Arrays.asList("nora", "nina"), db.select(String.class, s));
    try {
      sc.getSql("emp_by_nmae");
      fail();
    } catch (RuntimeException expected) {
      // The error for an unknown name includes that name.
      assertTrue(expected.getMessage().contains("emp_by_nmae"));
    }
  }

  @Test
  public void versionConflictAndItsSwitches() {
    Emp e = new Emp("vc", null);
    db.create(e);
    // Both copies carry the same version, 1.
    Emp a = db.selectById(Emp.class, e.getId()), b = db.selectById(Emp.class, e.getId());
    a.setName("first");
    db.update(a);
    b.setName("stale");
    try {
      // b still holds version 1 after a moved the row to 2, so its update conflicts and the row
      // keeps "first".
      db.update(b);
      fail();
    } catch (VersionConflictException expected) {
    }
    assertEquals("first", db.selectById(Emp.class, e.getId()).getName());
    // an update that lands between the version read and the write is a conflict too
    Emp late = db.selectById(Emp.class, e.getId());
    late.setName("late");
    // The done flag makes the racer fire once, on the first query event of the following update.
    // It bumps the version between that read and the write.
    Db.DbEventHandler racer = new Db.DbEventHandler() {
      boolean done;
      public void on(String event, Db.SQLLog log) {
        if (!done && "query".equals(event)) {
          done = true;
          db.execute("update zt_emp set ver = ver + 1, name = 'racer' where id = ?", e.getId());
        }
      }
    };
    db.addDbEventHandler(racer);
    try {
      db.update(late);
      fail();
    } catch (VersionConflictException expected) {
    } finally {
      db.getHandlers().remove(racer);
    }
    assertEquals("racer", db.selectById(Emp.class, e.getId()).getName());
    // force makes the update skip the version check.
    b.setForce(true);
    assertEquals(1, db.update(b));
    b.setForce(null);
    // The config switch also lets the stale update through. It is removed in finally so that other
    // tests keep the check.
    zweb.getZWebConfig().getDbConfig().put("ignore_version_conflict", true);
    try {
      assertEquals(1, db.update(b));
    } finally {
      zweb.getZWebConfig().getDbConfig().remove("ignore_version_conflict");
    }
    // The version goes 1 at create, 2 after a, 3 after the racer, 4 after the forced update, and 5
    // after the update under the switch.
    assertEquals(Integer.valueOf(5), db.selectById(Emp.class, e.getId()).getVer());
  }

  @Test
  public void rollbackAfterFailingStatement() {
    final Dept d = new Dept("r1", "rb");
    db.create(d);
    try {
      Transactions.execute(new Transaction() {
        public void run() {
          db.create(new Dept("r2", "rb"));
          // This insert reuses d's id and fails with DbException, so the transaction also drops r2
          // and only r1 remains.
          db.execute("insert into zt_dept(id, name, cat) values(?, 'r3', 'rb')", d.getId());
        }
      });
      fail();
    } catch (Db.DbException expected) {
    }
    assertEquals(1, count("rb"));
  }

  @Test
  public void selectWithNoRow() {
    assertNull(db.selectById(Emp.class, -1));
    assertNull(db.selectOneByWhere(Emp.class, "name = ?", "nobody"));
    // With no row, selectByWhere gives null, not an empty list.
    assertNull(db.selectByWhere(Emp.class, "name = ?", "nobody"));
    assertNull(db.selectOne(Map.class, "select * from zt_emp where id = -1"));
    // A Long select with no row gives 0, unlike the Map select above, which gives null.
    assertEquals(Long.valueOf(0), db.selectOne(Long.class, "select id from zt_emp where id = -1"));
  }

  @Test
  public void rowsThatCannotBeMappedFail() {
    try {
      // 'x' cannot fill the int ver, so mapping fails with DbException for a plain bean and for a
      // model alike.
      db.selectOne(EmpView.class, "select 'x' ver");
      fail("a plain bean");
    } catch (Db.DbException expected) {
    }
    try {
      db.selectOne(Emp.class, "select 'x' ver");
      fail("a table bean");
    } catch (Db.DbException expected) {
    }
  }

  @Test
  public void missingDataSourceKey() {
    try {
      db.getDb("nokey");
      fail();
    } catch (Db.DbException expected) {
      // Db.getDb throws for an unknown key with the key in its message, while zweb.getDb returns
      // null.
      assertTrue(expected.getMessage().contains("nokey"));
    }
    assertNull(zweb.getDb("nokey"));
  }
}
