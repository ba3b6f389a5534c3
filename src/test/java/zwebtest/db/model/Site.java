/*
 * Self-referencing entity for zt_site, where each row's parent_id column points to another Site
 * row.
 */
package zwebtest.db.model;

import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.Table;

/** Its @Id has no @Column; parent refers to it. */
@Table(name = "zt_site")
public class Site {
  @Id private Long id;
  @Column private String name;
  /**
   * Typed as Site, while the column parent_id holds a bigint.
   */
  @Column(name = "parent_id") private Site parent;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Site getParent() { return parent; }
  public void setParent(Site parent) { this.parent = parent; }
}
