/*
 * Describes one persisted property of a model class as a mutable bean: its field and column names,
 * display text, type flags, access flags such as readable, insertable and updatable, links to
 * related fields, dictionary options and an extension config. The setters fill the object and the
 * getters implement MetaField, so callers read it only through that interface. No getter derives a
 * value from another, so the setters alone decide what each flag reports. getModel is the only
 * method that reaches outside the object: it resolves the owning MetaModel through the ZWebConfig,
 * keyed by the model class name.
 */
package net.quavadex.core.db.config;

import java.util.List;
import java.util.Map;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.MapConfig;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.annotation.SerialNumber;
import net.quavadex.core.db.config.MetaModel.MetaField;

public class ZWebMetaField implements MetaField {
	/**
	 * Used only by getModel to look up the owning model, and stays null until setZwebConfig is
	 * called.
	 */
	private ZWebConfig zwebConfig;
	/**
	 * Its getName() string, the fully qualified class name, is the key that getModel passes to the
	 * config lookup.
	 */
	private Class<?> modelClass;
	private String fieldName;
	private String columnName;
	private String text;
	private String copyFrom;

	/**
	 * reference and mappedBy hold MetaField objects directly rather than names, while cascadeBy is
	 * kept as a plain string.
	 */
	private MetaField reference;
	private MetaField mappedBy ;
	private String cascadeBy;

	/**
	 * Kept exactly as given and null until setSerialNumber is called.
	 */
	private SerialNumber serialNumber;
	private String type;
	/**
	 * Every boolean flag starts false, so any capability not switched on through its setter reads
	 * as off.
	 */
	private boolean isName;
	private boolean isCategory;
	private boolean isId;
	private boolean isNumber;
	private boolean isInt;
	private boolean isFloat;
	private boolean isBoolean;
	private boolean isString;
	private boolean isDate;
	private boolean isFk;
	private boolean isParent;
	private boolean isMany;
	private boolean unique;
	private boolean isRequired;
	private boolean readable;
	private boolean insertable;
	private boolean updatable;
	private boolean editable;
	private boolean searchable;
	private boolean nullUpdatable;
	private boolean nullable;
	private boolean autoFetch;
	private boolean isDict;
	private boolean isFile;
	private boolean isFileMultiple;
	private String dictType;

	/**
	 * Stays null until setDicts is called, and getDicts hands back this same list object, so a
	 * caller's changes to it show up here.
	 */
	private List<Map<String, Object>> dicts;

	/**
	 * Starts as an empty MapConfig, so getExt returns a usable config unless setExt later replaces
	 * it with null.
	 */
	private Config<String, Object> ext = new MapConfig<>();

	public void setZwebConfig(ZWebConfig zwebConfig) {
		this.zwebConfig = zwebConfig;
	}

	@Override
	public Class<?> getModelClass() {
		return modelClass;
	}

	public void setModelClass(Class<?> modelClass) {
		this.modelClass = modelClass;
	}

	/**
	 * The model is looked up again on every call and never cached. setZwebConfig and setModelClass
	 * must both have run first, or dereferencing the null field throws NullPointerException.
	 */
	@Override
	public MetaModel getModel() {
		return this.zwebConfig.getMetaModel(this.modelClass.getName());
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public MetaField getReference() {
		return reference;
	}

	public void setReference(MetaField metaField) {
		reference = metaField;
	}

	@Override
	public MetaField getMappedBy() {
		return mappedBy;
	}

	/**
	 * Returns the same mappedBy field as getMappedBy, so both interface methods change together
	 * through setMappedBy.
	 */
	@Override
	public MetaField getMappingBy() {
		return mappedBy;
	}

	public void setMappedBy(MetaField metaField) {
		mappedBy = metaField;
	}

	@Override
	public String getCascadeBy() {
		return cascadeBy;
	}

	public void setCascadeBy(String cascadeBy) {
		this.cascadeBy = cascadeBy;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * These access flags use get-prefixed getters while the type flags use is-prefixed ones,
	 * matching the MetaField methods they override.
	 */
	@Override
	public boolean getInsertable() {
		return insertable;
	}
	public void setInsertable(boolean insertable) {
		this.insertable = insertable;
	}
	@Override
	public boolean getUpdatable() {
		return updatable;
	}
	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}
	@Override
	public boolean getSearchable() {
		return searchable;
	}
	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}
	@Override
	public boolean getNullable() {
		return nullable;
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	@Override
	public boolean getAutoFetch() {
		return autoFetch;
	}

	public void setAutoFetch(boolean autoFetch) {
		this.autoFetch = autoFetch;
	}

	@Override
	public boolean getNullUpdatable() {
		return nullUpdatable;
	}
	public void setNullUpdatable(boolean nullUpdatable) {
		this.nullUpdatable = nullUpdatable;
	}
	@Override
	public boolean getReadable() {
		return readable;
	}
	public void setReadable(boolean readable) {
		this.readable = readable;
	}
	@Override
	public SerialNumber getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}
	/**
	 * isNumber is stored on its own, apart from isInt and isFloat, and nothing here derives one
	 * from the others, so whoever fills this object must set them consistently.
	 */
	@Override
	public boolean isNumber() {
		return isNumber;
	}

	public void setNumber(boolean isNumber) {
		this.isNumber = isNumber;
	}

	@Override
	public boolean isInt() {
		return isInt;
	}

	public void setInt(boolean isInt) {
		this.isInt = isInt;
	}

	@Override
	public boolean isFloat() {
		return isFloat;
	}

	public void setFloat(boolean isFloat) {
		this.isFloat = isFloat;
	}

	@Override
	public boolean isBoolean() {
		return isBoolean;
	}

	public void setBoolean(boolean isBoolean) {
		this.isBoolean = isBoolean;
	}

	@Override
	public boolean isString() {
		return isString;
	}

	public void setString(boolean isString) {
		this.isString = isString;
	}

	@Override
	public boolean isDate() {
		return isDate;
	}

	public void setDate(boolean isDate) {
		this.isDate = isDate;
	}

	@Override
	public boolean isFk() {
		return this.isFk;
	}

	public void setFk(boolean isFk) {
		this.isFk = isFk;
	}

	@Override
	public boolean isParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}

	@Override
	public boolean isUnique() {
		return this.unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * isDict, dictType and dicts are three independent fields: setting isDict does not fill dicts
	 * or dictType.
	 */
	@Override
	public boolean isDict() {
		return isDict;
	}

	public void setDict(boolean isDict) {
		this.isDict = isDict;
	}

	@Override
	public List<Map<String, Object>> getDicts() {
		return dicts;
	}

	public void setDicts(List<Map<String, Object>> dicts) {
		this.dicts = dicts;
	}
	@Override
	public Config<String, Object> getExt() {
		return ext;
	}
	/**
	 * Replaces the whole config object, so entries already put into the default MapConfig are
	 * dropped.
	 */
	public void setExt(Config<String, Object> ext) {
		this.ext = ext;
	}
	@Override
	public boolean getEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public String getDictType() {
		return dictType;
	}

	public void setDictType(String dictType) {
		this.dictType = dictType;
	}

	@Override
	public boolean isMany() {
		return isMany;
	}

	public void setIsMany(boolean isMany) {
		this.isMany = isMany;
	}

	@Override
	public String getCopyFrom() {
		return copyFrom;
	}

	public void setCopyFrom(String copyFrom) {
		this.copyFrom = copyFrom;
	}

	@Override
	public boolean isName() {
		return this.isName;
	}

	public void setIsName(boolean isName) {
		this.isName = isName;
	}

	@Override
	public boolean isCategory() {
		return isCategory;
	}

	public void setIsCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

	@Override
	public boolean isId() {
		return isId;
	}

	public void setIsId(boolean isId) {
		this.isId = isId;
	}

	@Override
	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	@Override
	public boolean isFile() {
		return isFile;
	}

	public void setIsFile(boolean isFile) {
		this.isFile = isFile;
	}

	/**
	 * Set apart from isFile, so each flag must be switched on through its own setter.
	 */
	@Override
	public boolean isFileMultiple() {
		return isFileMultiple;
	}

	public void setIsFileMultiple(boolean isFileMultiple) {
		this.isFileMultiple = isFileMultiple;
	}
}
