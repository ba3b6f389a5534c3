/*
 * Entity for zt_dept whose name column is marked @Name and whose cat column is marked @Category.
 */
package zwebtest.db.model;

import net.quavadex.core.db.annotation.Category;
import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.Name;
import net.quavadex.core.db.annotation.Table;

@Table(name = "zt_dept")
public class Dept {
  @Id @Column private Long id;
  @Name @Column private String name;
  @Category @Column private String cat;

  public Dept() {}
  /**
   * Leaves id null, since zt_dept.id is auto_increment. The name must be unique in zt_dept, so a
   * second Dept with the same name fails at the table.
   */
  public Dept(String name, String cat) { this.name = name; this.cat = cat; }
  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getCat() { return cat; }
  public void setCat(String cat) { this.cat = cat; }
}
