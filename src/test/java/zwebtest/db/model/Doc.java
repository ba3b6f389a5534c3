/*
 * Entity for zt_doc whose sn column is marked as a serial number with prefix D and length 4. It is
 * tied to the zt_sn_lock table, which Schema seeds with a 'zt_doc' row.
 */
package zwebtest.db.model;

import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.LockTable;
import net.quavadex.core.db.annotation.SerialNumber;
import net.quavadex.core.db.annotation.Table;

@Table(name = "zt_doc")
public class Doc {
  @Id @Column private Long id;
  /**
   * sn is unique in zt_doc, so no two documents can share a serial.
   */
  @SerialNumber(prefix = "D", length = 4, lockTable = @LockTable(name = "zt_sn_lock")) @Column private String sn;
  @Column private String title;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }
  public String getSn() { return sn; }
  public void setSn(String sn) { this.sn = sn; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
}
