/*
 * Entity for zt_emp with a version column, creation and modification timestamps, and a dept
 * reference stored in dept_id. The force field is marked @IgnoreVersionConflict.
 */
package zwebtest.db.model;

import java.util.Date;

import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.CreationTime;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.IgnoreVersionConflict;
import net.quavadex.core.db.annotation.LastModified;
import net.quavadex.core.db.annotation.Table;
import net.quavadex.core.db.annotation.Version;

@Table(name = "zt_emp")
public class Emp {
  @Id @Column private Long id;
  @Column private String name;
  /**
   * The field's type is Dept, not a key, although the column dept_id is a bigint.
   */
  @Column(name = "dept_id") private Dept dept;
  @Version @Column private Integer ver;
  @CreationTime @Column private Date created;
  @LastModified @Column private Date modified;
  @IgnoreVersionConflict private Boolean force;

  public Emp() {}
  public Emp(String name, Dept dept) { this.name = name; this.dept = dept; }
  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public Dept getDept() { return dept; }
  public void setDept(Dept dept) { this.dept = dept; }
  public Integer getVer() { return ver; }
  public void setVer(Integer ver) { this.ver = ver; }
  public Date getCreated() { return created; }
  public void setCreated(Date created) { this.created = created; }
  public Date getModified() { return modified; }
  public void setModified(Date modified) { this.modified = modified; }
  public Boolean getForce() { return force; }
  public void setForce(Boolean force) { this.force = force; }
}
