/*
 * Holds the table-level metadata of one model class: where its table lives, which read and write
 * data sources serve it, its list of field descriptors, and pointers to special fields such as id,
 * name, parent, version and timestamps. The filter methods scan metaFields and each returns a
 * fresh list of the fields passing one flag, in metaFields order. The special-field pointers are
 * set on their own, and nothing here checks that they also appear in metaFields. getFullTable
 * joins catalog, schema and table into one dotted name, and getRDataSource picks one registered
 * read source at random on each call.
 */
package net.quavadex.core.db.config;

import java.util.ArrayList;
import java.util.List;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.util.CommonUtil;

public class ZWebMetaModel implements MetaModel {
	private Class<?> type;
	/**
	 * Read data source names. The list starts empty and grows only through addRDataSource, and
	 * getRDataSource needs at least one entry.
	 */
	private List<String> rds = new ArrayList<>();
	/**
	 * A single write data source name, which stays null until setWDataSource is called.
	 */
	private String wds;
	private String text;
	private String catalog;
	private String schema;
	private String table;
	private boolean useCache = false;

	private MetaField idField;
	private MetaField fileField;
	private MetaField nameField;
	private MetaField categoryField;
	private MetaField parentField;
	private MetaField lastModifiedField;
	private MetaField creationTimeField;
	private MetaField versionField;
	private MetaField ignoreVersionConflictField;
	/**
	 * No add method exists here, so fields are registered by adding to the list that getAllFields
	 * returns. Its order sets the order of every filtered list.
	 */
	private List<MetaField> metaFields = new ArrayList<>();
	/**
	 * Returned directly by getSerialNumberFields, so it is filled by callers adding to that list.
	 */
	private List<MetaField> serialNumberFields = new ArrayList<>();

	private Config<String,Object> ext =  new MapConfig<>();

	@Override
	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Override
	public String getCatalog() {
		return catalog;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	@Override
	public String getSchema() {
		return this.schema;
	}

	public void setTable(String table) {
		this.table = table;
	}

	@Override
	public String getTable() {
		return this.table;
	}

	/**
	 * Only non-blank parts are joined. For example, catalog "c", schema "s" and table "t" give
	 * "c.s.t"; schema "s" alone gives "s.t"; catalog "c" alone gives "c.t"; neither gives "t".
	 */
	@Override
	public String getFullTable() {
		StringBuilder sb = new StringBuilder();
		if (CommonUtil.isNotBlank(this.catalog)) {
			sb.append(this.catalog);
		}

		if (CommonUtil.isNotBlank(this.schema)) {
			// A separating dot goes in only when a catalog was written first, so a lone schema
			// gets no leading dot.
			if (sb.length() > 0) {
				sb.append(".");
			}
			sb.append(this.schema);
		}

		// The dot before the table is added only when a catalog or schema is already present.
		if (sb.length() > 0) {
			sb.append(".");
		}
		sb.append(this.table);
		return sb.toString();
	}

	@Override
	public boolean useCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	@Override
	public MetaField getIdField() {
		return idField;
	}

	public void setIdField(MetaField idField) {
		this.idField = idField;
	}

	@Override
	public MetaField getNameField() {
		return nameField;
	}

	public void setNameField(MetaField nameField) {
		this.nameField = nameField;
	}

	@Override
	public MetaField getCategoryField() {
		return categoryField;
	}

	public void setCategoryField(MetaField categoryField) {
		this.categoryField = categoryField;
	}

	@Override
	public MetaField getParentField() {
		return parentField;
	}

	public void setParentField(MetaField parentField) {
		this.parentField = parentField;
	}

	/**
	 * Returns the backing list itself rather than a copy, so changes made through it alter this
	 * model.
	 */
	@Override
	public List<MetaField> getAllFields() {
		return this.metaFields;
	}

	@Override
	public List<MetaField> getReadableFields() {
		// Presized to the full field count so the list never regrows. A new list is built on each
		// call, so callers may change it without touching metaFields.
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.getReadable()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	@Override
	public List<MetaField> getInsertableFields() {
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.getInsertable()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	@Override
	public List<MetaField> getUpdatableFields() {
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.getUpdatable()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	@Override
	public List<MetaField> getSearchableFields() {
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.getSearchable()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	/**
	 * A linear scan that returns the first field whose name matches, or null when none does.
	 */
	@Override
	public MetaField getMetaField(String fieldName) {
		for(MetaField mf : getAllFields()) {
			// The match is exact and case-sensitive, and every registered field must have a
			// non-null field name or this call throws.
			if(mf.getFieldName().equals(fieldName))
				return mf;
		}
		return null;
	}

	@Override
	public List<MetaField> getAutoFetchFields() {
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.getAutoFetch()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	@Override
	public List<MetaField> getFKFields() {
		List<MetaField> list = new ArrayList<>(metaFields.size());
		for (MetaField mm : metaFields) {
			if(!mm.isFk()) {
				continue;
			}

			list.add(mm);
		}

		return list;
	}

	@Override
	public List<MetaField> getHasManyFields() {
		List<MetaField> list = new ArrayList<>(this.metaFields.size());
		for(MetaField mf : this.metaFields) {
			if(!mf.isMany()) {
				continue;
			}
			list.add(mf);
		}

		return list;
	}

	@Override
	public boolean hasMany() {
		// True when at least one field has isMany set. With an empty metaFields list, the result
		// is false.
		List<MetaField> list = getHasManyFields();

		return null != list ? !list.isEmpty() : false;
	}

	@Override
	public MetaField getLastModifiedField() {
		return this.lastModifiedField;
	}

	public void setLastModifiedField(MetaField lastModifiedField) {
		this.lastModifiedField = lastModifiedField;
	}

	@Override
	public MetaField getCreationTimeField() {
		return this.creationTimeField;
	}

	public void setCreationTimeField(MetaField metaField) {
		this.creationTimeField = metaField;
	}

	@Override
	public MetaField getVersionField() {
		return versionField;
	}

	public void setVersionField(MetaField metaField) {
		this.versionField = metaField;
	}

	@Override
	public MetaField getIgnoreVersionConflictField() {
		return ignoreVersionConflictField;
	}

	public void setIgnoreVersionConflictField(MetaField ignoreVersionConflictField) {
		this.ignoreVersionConflictField = ignoreVersionConflictField;
	}

	@Override
	public String getRDataSource() {
		// The random value from CommonUtil.random is truncated by intValue to pick an index into
		// rds. Calling this before any addRDataSource leaves rds empty, and get then throws
		// IndexOutOfBoundsException.
		int randomIndex = CommonUtil.random(0.0, this.rds.size()).intValue();
		return this.rds.get(randomIndex);
	}

	@Override
	public String getWDataSource() {
		return this.wds;
	}

	public void addRDataSource(String ds) {
		this.rds.add(ds);
	}

	public void setWDataSource(String ds) {
		this.wds = ds;
	}

	@Override
	public List<MetaField> getSerialNumberFields() {
		return this.serialNumberFields;
	}

	@Override
	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public Config<String, Object> getExt() {
		return this.ext;
	}

	public MetaField getFileField() {
		return fileField;
	}

	public void setFileField(MetaField fileField) {
		this.fileField = fileField;
	}
}
