/*
 * Injectable resource whose greet returns "hello " plus the name, e.g. "hello bob".
 */
package zwebtest.web;

import net.quavadex.core.ioc.annotation.Resource;

@Resource
public class Greeter {
  public String greet(String name) {
    return "hello " + name;
  }
}
