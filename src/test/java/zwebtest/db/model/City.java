/*
 * Maps zt_city's id and name columns through getters and setters, and its @Table annotation sets
 * cache = true.
 */
package zwebtest.db.model;

import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.Table;

@Table(name = "zt_city", cache = true)
public class City {
  @Id @Column private Long id;
  @Column private String name;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
