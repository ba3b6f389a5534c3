/*
 * Getter-only view of one table-mapped model's metadata: the entity class, display text, read and
 * write data sources, catalog, schema and table names, the cache flag, and the fields that hold
 * special roles such as id, name, category, parent, timestamps, version and serial numbers. The
 * nested MetaField describes one field: its column, access flags, type predicates, dictionary
 * settings, and the linked fields used for foreign keys and one-to-many collections.
 * ModelScanner.scan builds instances from the class and field annotations.
 */
package net.quavadex.core.db.config;

import java.util.List;
import java.util.Map;

import net.quavadex.core.config.Config;
import net.quavadex.core.db.annotation.SerialNumber;

/**
 * 元数据模型<br>
 */
public interface MetaModel {

    /**
     * Per-field metadata built by ModelScanner, one instance for each Java field of the model
     * class.
     */
    interface MetaField {
        Class<?> getModelClass();

        MetaModel getModel();

        /**
         * For scanned fields this is the Java type name, or the JoinType name ManyToOne or
         * OneToMany once the field is recognised as a link.
         */
        String getType();

        String getFieldName();

        String getColumnName();

        String getText();

        String getCopyFrom();

        boolean getReadable();

        boolean getInsertable();

        boolean getUpdatable();

        boolean getEditable();

        boolean getSearchable();

        boolean getNullUpdatable();

        boolean getNullable();

        boolean getAutoFetch();

        boolean isName();

        boolean isCategory();

        boolean isId();

        boolean isDict();

        boolean isNumber();

        boolean isInt();

        boolean isFloat();

        boolean isBoolean();

        boolean isString();

        boolean isDate();

        boolean isFk();

        boolean isParent();

        boolean isMany();

        boolean isUnique();

        boolean isRequired();

        boolean isFile();

        boolean isFileMultiple();

        List<Map<String, Object>> getDicts();

        String getDictType();

        SerialNumber getSerialNumber();

        /**
         * For a foreign-key field, the referenced field of the target model, carrying that model's
         * class, the field name and the column name.
         */
        MetaField getReference();

        /**
         * For a one-to-many field, the field in the child model that points back to this model.
         */
        MetaField getMappedBy();

        @Deprecated
        MetaField getMappingBy();

        String getCascadeBy();

        Config<String, Object> getExt();
    }

    Class<?> getType();

    String getText();

    String getRDataSource();

    String getWDataSource();

    String getCatalog();

    String getSchema();

    String getFullTable();

    String getTable();

    boolean useCache();

    MetaField getIdField();

    MetaField getNameField();

    MetaField getCategoryField();

    MetaField getParentField();

    MetaField getLastModifiedField();

    MetaField getCreationTimeField();

    MetaField getVersionField();

    MetaField getIgnoreVersionConflictField();

    /**
     * May hold several fields, unlike the single-role getters around it.
     */
    List<MetaField> getSerialNumberFields();

    MetaField getMetaField(String fieldName);

    List<MetaField> getAllFields();

    List<MetaField> getReadableFields();

    List<MetaField> getInsertableFields();

    List<MetaField> getUpdatableFields();

    List<MetaField> getSearchableFields();

    List<MetaField> getAutoFetchFields();

    List<MetaField> getFKFields();

    List<MetaField> getHasManyFields();

    boolean hasMany();

    Config<String, Object> getExt();
}
