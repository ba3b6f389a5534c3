/*
 * Web actions used by TxWebTest. add and boom write 'web' Dept rows through a Transactional
 * before-step and a Db parameter, count reports how many 'web' rows exist, and sql returns the
 * emp_by_name SQL text from configuration.
 */
package zwebtest.db.web;

import net.quavadex.core.config.annotation.GetSqlConfig;
import net.quavadex.core.db.Db;
import net.quavadex.core.db.Transactional;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Before;
import net.quavadex.core.mvc.annotation.Befores;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

import zwebtest.db.model.Dept;

@Controller
public class TxController {
  // the POST-only second step is skipped on GET
  @Befores({ @Before(Transactional.class), @Before(value = Transactional.class, httpMethod = "POST") })
  public Result add(Db db, @Param("name") String name, @Param("status") int status) {
    // Both inserts share one transaction, so a non-200 status removes both rows, as the test
    // expects.
    db.create(new Dept(name + "1", "web"));
    db.create(new Dept(name + "2", "web"));
    // A status of 200 gives the text 'added'; any other, such as 409, gives a bare status result.
    return status == 200 ? Results.text_plain("added") : Results.status(status);
  }

  @Before(Transactional.class)
  public Result boom(Db db, @Param("name") String name) {
    db.create(new Dept(name, "web"));
    // Throws after the insert; the test expects a 500 and no 'c' row in the count.
    throw new IllegalStateException("boom");
  }

  public Result count(Db db) {
    // The count is numeric, and + "" turns it into the response text.
    return Results.text_plain(db.selectCountByWhere(Dept.class, "cat = ?", "web") + "");
  }

  public Result sql(@GetSqlConfig("emp_by_name") String sql) {
    return Results.text_plain(sql);
  }
}
