/*
 * Interceptor chain test. The class-wide Steps.cls before-step and the controller's own
 * @BeforeClass and @AfterClass methods wrap every action except open. run also adds a POST-only
 * Steps.post before-step and a Steps.after after-step.
 */
package zwebtest.web2;

import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.After;
import net.quavadex.core.mvc.annotation.AfterClass;
import net.quavadex.core.mvc.annotation.Before;
import net.quavadex.core.mvc.annotation.BeforeClass;
import net.quavadex.core.mvc.annotation.BeanParam;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.Param;

@Controller
@Before(value = Steps.class, method = "cls", exclude = "open")
public class InterController {
  @BeforeClass(exclude = "open")
  public Result own(Result prev) {
    return Steps.add(prev, "B");
  }

  @AfterClass(exclude = "open")
  public Result ownAfter(Result r) {
    return Steps.mark(r, "c");
  }

  @Before(value = Steps.class, method = "post", httpMethod = "POST")
  @After(value = Steps.class, method = "after")
  public Result run(Result prev, @Param("trace") String trace, @BeanParam("acct") String acct) {
    // prev is what the before-steps produced, and its model's who entry is printed between trace
    // and the acct bean.
    return Results.text_plain(trace + " " + prev.getModel().get("who") + " " + acct);
  }

  /**
   * Excluded from cls, own and ownAfter, so it runs without those steps.
   */
  public Result open(@Param("trace") String trace) {
    return Results.text_plain("open " + trace);
  }
}
