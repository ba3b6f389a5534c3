package zwebtest.db.model;

import net.quavadex.core.db.annotation.DataSource;
import net.quavadex.core.db.annotation.Table;

/** Dept rows written through the "other" data source. */
@Table(name = "zt_dept")
@DataSource(W = "other")
public class OtherDept extends Dept {
}
