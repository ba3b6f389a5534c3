/*
 * Turns a class carrying @Table into a MetaModel by reflection: scan reads the class-level @Table
 * and @DataSource values, then walks each field returned by ReflectUtil, building one
 * ZWebMetaField per field from @Column and the role annotations and registering special roles on
 * the model. Table-typed @Column fields are handed to scanFKField, and @HasMany collections of
 * table types to scanHasManyField; both reflect over the other model to find the linked column.
 * parseTpl resolves ${a.b} placeholders in catalog and schema against the ZWebConfig tree. No
 * state is kept between calls, and each scan builds a fresh model.
 */
package net.quavadex.core.db.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quavadex.core.config.Config;
import net.quavadex.core.config.ZWebConfig;
import net.quavadex.core.db.JoinType;
import net.quavadex.core.db.annotation.Category;
import net.quavadex.core.db.annotation.Column;
import net.quavadex.core.db.annotation.CreationTime;
import net.quavadex.core.db.annotation.DataSource;
import net.quavadex.core.db.annotation.Dict;
import net.quavadex.core.db.annotation.File;
import net.quavadex.core.db.annotation.HasMany;
import net.quavadex.core.db.annotation.Id;
import net.quavadex.core.db.annotation.IgnoreVersionConflict;
import net.quavadex.core.db.annotation.LastModified;
import net.quavadex.core.db.annotation.Name;
import net.quavadex.core.db.annotation.Parent;
import net.quavadex.core.db.annotation.SerialNumber;
import net.quavadex.core.db.annotation.Table;
import net.quavadex.core.db.annotation.Version;
import net.quavadex.core.util.ClassUtil;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.ReflectUtil;
import net.quavadex.core.util.ReflectUtils;

/**
 * 模型扫描器
 */
public class ModelScanner {
    /**
     * 解析${xxx.yyy}形式的配置模板<br>
     */
    private static final String parseTpl(String tpl, ZWebConfig config) {
        // Returned unchanged when no placeholder is found.
        String result = tpl;

        // Look-behind on "${" and look-ahead on "}" capture only the inner text; the .* is greedy
        // and DOTALL, so the capture runs from the first "${" to the last "}" in the string.
        final String ctxRegex = "(?<=\\$\\{).*(?=\\})";
        Pattern p = Pattern.compile(ctxRegex, Pattern.DOTALL);
        Matcher m = p.matcher(tpl);

        if (m.find()) {
            String content = m.group();
            // Every dot-separated part but the last walks one level down the nested Config, and
            // the last part is the string key read at that level. Example: "${db.main.schema}"
            // splits into db, main and schema, so it reads getConfig("db"), then
            // getConfig("main"), then getString("schema").
            String[] tplArr = content.split("\\.");
            Config<String, Object> last = config;
            for (int i = 0; i < tplArr.length; i++) {
                String key = tplArr[i];

                if (i < tplArr.length - 1) {
                    last = last.getConfig(key);
                } else {
                    // Only the placeholder text is replaced and the text around it stays, so
                    // "pre_${db.schema}" with schema set to x becomes "pre_x". A one-part key such
                    // as "${schema}" skips the descent and is read directly from the root config.
                    result = tpl.replace("${" + content + "}", last.getString(key));
                }
            }

        }

        return result;
    }

    /**
     * 扫描一张表结构<br>
     * 如果不是表对应的类，则返回null
     */
    public static final MetaModel scan(Class<?> entityClass, ZWebConfig zwebConfig) {
        // A null class or a class without @Table yields null, so callers can pass any class and
        // filter on the result.
        if (entityClass == null) {
            return null;
        }
        ReflectUtil ru = ReflectUtils.get(entityClass);
        Table tableAnn = (Table) ru.getClassAnnotation(Table.class);
        if (tableAnn == null) {
            return null;
        }

        ZWebMetaModel metaModel = new ZWebMetaModel();
        metaModel.setUseCache(tableAnn.cache());
        metaModel.setType(entityClass);
        metaModel.setText(tableAnn.text());
        // Blank display text falls back to the simple class name, for example Order for a class
        // annotated without text.
        if (CommonUtil.isBlank(tableAnn.text())) {
            metaModel.setText(entityClass.getSimpleName());
        }
        String table = tableAnn.name();
        metaModel.setTable(table);
        String catalog = tableAnn.catalog();
        // Catalog and schema setters are called only for non-blank values, after placeholder
        // resolution.
        if (catalog != null && catalog.trim().length() > 0) {
            // 解析catalog中的${xxx.yyy}配置模板
            catalog = parseTpl(catalog, zwebConfig);
            metaModel.setCatalog(catalog);
        }
        String schema = tableAnn.schema();
        if (schema != null && schema.trim().length() > 0) {
            // 解析schema中的${xxx.yyy}配置模板
            schema = parseTpl(schema, zwebConfig);
            metaModel.setSchema(schema);
        }

        // Without @DataSource both the read and write sources are the empty string, not the
        // annotation's own "default" values. With it, every entry of R is added as a read source,
        // so an explicit empty R array adds none.
        DataSource dsAnn = (DataSource) ru.getClassAnnotation(DataSource.class);
        if (dsAnn == null) {
            metaModel.addRDataSource("");
            metaModel.setWDataSource("");
        } else {
            String[] rds = dsAnn.R();
            if (rds != null) {
                for (String ds : rds) {
                    metaModel.addRDataSource(ds);
                }
            } else {
                metaModel.addRDataSource("");
            }
            String wds = dsAnn.W();
            if (wds == null) {
                metaModel.setWDataSource("");
            } else {
                metaModel.setWDataSource(wds);
            }
        }

        // Every field, annotated or not, becomes a meta field and is added to the all-fields list
        // at the end of its iteration.
        Field[] fields = ru.getFields();
        for (Field field : fields) {
            String type = field.getType().getName();
            String fieldName = field.getName();
            String columnName = null;
            Column columnAnn = field.getAnnotation(Column.class);
            if (columnAnn != null) {
                columnName = columnAnn.name();
            }
            // A missing @Column or a blank name means the column name equals the Java field name.
            if (columnName == null || columnName.trim().length() == 0) {
                columnName = fieldName;
            }

            ZWebMetaField metaField = new ZWebMetaField();
            metaField.setModelClass(entityClass);
            metaField.setZwebConfig(zwebConfig);
            metaField.setFieldName(fieldName);
            metaField.setColumnName(columnName);
            // The type starts as the field's class name; scanFKField and scanHasManyField later
            // overwrite it with a JoinType name.
            metaField.setType(type);
            metaField.setBoolean(ClassUtil.isBoolean(field.getType()));
            metaField.setDate(ClassUtil.isDate(field.getType()));
            metaField.setFloat(ClassUtil.isFloat(field.getType()));
            metaField.setInt(ClassUtil.isInt(field.getType()));
            metaField.setNumber(ClassUtil.isNumber(field.getType()));
            metaField.setString(ClassUtil.isString(field.getType()));

            if (columnAnn != null) {
                List<Map<String, Object>> dicts = null;
                // Each @Dict with blank text is read as a reference to a named dictionary type,
                // stored as dictType and under the ext key dict_type along with its cascadeBy;
                // each @Dict with text becomes a text/value map in the inline list. Example: dicts
                // = {@Dict(type = "gender")} gives dictType gender and an empty inline list, while
                // the field is still flagged as a dict.
                if (columnAnn.dicts() != null && columnAnn.dicts().length > 0) {
                    metaField.setDict(true);
                    // 字典
                    dicts = new ArrayList<Map<String, Object>>(columnAnn.dicts().length);
                    for (Dict dict : columnAnn.dicts()) {
                        Map<String, Object> map = new HashMap<String, Object>(2);
                        if (CommonUtil.isBlank(dict.text())) {
                            metaField.getExt().put("dict_type", dict.type());
                            metaField.setDictType(dict.type());
                            String cascadeBy = dict.cascadeBy();
                            metaField.setCascadeBy(cascadeBy);
                        } else {
                            map.put("text", dict.text());
                            map.put("value", dict.value());
                            dicts.add(map);
                        }
                    }
                    metaField.setDicts(dicts);
                }
                // autoFetch is not copied here; for table-typed fields scanFKField reads it from
                // the same @Column.
                metaField.setText(columnAnn.text());
                metaField.setCopyFrom(columnAnn.copyFrom());
                metaField.setReadable(columnAnn.readable());
                metaField.setInsertable(columnAnn.insertable());
                metaField.setUpdatable(columnAnn.updatable());
                metaField.setEditable(columnAnn.editable());
                metaField.setSearchable(columnAnn.searchable());
                metaField.setNullable(columnAnn.nullable());
                metaField.setNullUpdatable(columnAnn.nullUpdatable());
                metaField.setUnique(columnAnn.unique());
                metaField.setRequired(columnAnn.required());
            }

            // The role blocks below run after the @Column values were copied, in a fixed order, so
            // each overrides earlier flags. Example: @Id with @Column(updatable = true) ends with
            // updatable false, and a field that also carries @Category is made non-unique again
            // because the Category block runs later.
            Id idAnn = field.getAnnotation(Id.class);
            if (idAnn != null) {
                metaField.setIsId(true);
                metaField.setReadable(true);
                metaField.setUpdatable(false);
                metaField.setInsertable(true);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);
                metaField.setUnique(true);

                metaModel.setIdField(metaField);
            }

            Name nameAnn = field.getAnnotation(Name.class);
            if (nameAnn != null) {
                metaField.setIsName(true);
                metaField.setReadable(true);
                metaField.setUpdatable(true);
                metaField.setInsertable(true);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);
                metaField.setUnique(true);

                metaModel.setNameField(metaField);
            }

            Category cateAnn = field.getAnnotation(Category.class);
            if (cateAnn != null) {
                metaField.setIsCategory(true);
                metaField.setReadable(true);
                metaField.setUpdatable(true);
                metaField.setInsertable(true);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);
                metaField.setUnique(false);

                metaModel.setCategoryField(metaField);
            }

            // Unlike the Id, Name and Category blocks, the timestamp, version, ignore-flag and
            // serial-number blocks also force editable to false.
            LastModified lastModifiedAnn = field.getAnnotation(LastModified.class);
            if (lastModifiedAnn != null) {
                metaField.setReadable(true);
                metaField.setUpdatable(true);
                metaField.setInsertable(true);
                metaField.setEditable(false);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);

                metaModel.setLastModifiedField(metaField);
            }

            CreationTime creationTimeAnn = field.getAnnotation(CreationTime.class);
            if (creationTimeAnn != null) {
                metaField.setReadable(true);
                metaField.setUpdatable(false);
                metaField.setInsertable(true);
                metaField.setEditable(false);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);

                metaModel.setCreationTimeField(metaField);
            }

            Version versionAnn = field.getAnnotation(Version.class);
            if (versionAnn != null) {
                metaField.setReadable(true);
                metaField.setUpdatable(true);
                metaField.setInsertable(true);
                metaField.setEditable(false);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);

                metaModel.setVersionField(metaField);
            }

            IgnoreVersionConflict ivcAnn = field.getAnnotation(IgnoreVersionConflict.class);
            if (ivcAnn != null) {
                // 忽略版本冲突标记字段只能是布尔类型，且不读取、不保存、不修改
                if (!"boolean".equals(field.getType().getName()) && !Boolean.class.isAssignableFrom(field.getType())) {
                    throw new RuntimeException(entityClass.getName() + "." + fieldName + "'s type[" + type + "] must be Boolean or boolean.");
                }
                // All three access flags are cleared, matching the annotation's rule that this
                // field is never read, saved or modified.
                metaField.setReadable(false);
                metaField.setUpdatable(false);
                metaField.setInsertable(false);
                metaField.setEditable(false);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);

                metaModel.setIgnoreVersionConflictField(metaField);
            }

            SerialNumber snAnn = field.getAnnotation(SerialNumber.class);
            if (snAnn != null) {
                metaField.setSerialNumber(snAnn);
                metaField.setReadable(true);
                metaField.setUpdatable(false);
                metaField.setInsertable(true);
                metaField.setEditable(false);
                metaField.setNullable(false);
                metaField.setAutoFetch(false);
                metaField.setNullUpdatable(false);
                metaField.setUnique(true);

                // Unlike the single-field roles, serial-number fields are appended to a list, so a
                // model may have several.
                metaModel.getSerialNumberFields().add(metaField);
            }

            // Only a field that has @Column and whose declared type carries @Table is treated as a
            // many-to-one foreign key, and @Parent is honoured only on such fields, for example a
            // self-referencing @Column @Parent Dept parent inside Dept.
            if (columnAnn != null) {
                // 有@Column注解且字段类型为表模型时，作为外键字段处理
                if (field.getType().getAnnotation(Table.class) != null) {
                    scanFKField(zwebConfig, field.getType(), columnAnn, metaField);
                    Parent parentAnn = field.getAnnotation(Parent.class);
                    if (parentAnn != null) {
                        metaField.setIsParent(true);
                        metaModel.setParentField(metaField);
                    }
                }
            }

            HasMany hasManyAnn = field.getAnnotation(HasMany.class);
            // @HasMany is honoured only on Collection-typed fields whose generic element class
            // carries @Table; @Column is not required here.
            if (hasManyAnn != null && Collection.class.isAssignableFrom(field.getType())) {
                Class<?> cls = ClassUtil.getGenericType(field);
                if (cls.getAnnotation(Table.class) != null) {
                    scanHasManyField(zwebConfig, cls, hasManyAnn, metaField);
                }
            }

            File fileAnn = field.getAnnotation(File.class);
            if (fileAnn != null) {
                metaField.setIsFile(true);
                metaField.setIsFileMultiple(fileAnn.multiple());
                metaModel.setFileField(metaField);
            }

            // Added last, after every role block has adjusted its flags.
            metaModel.getAllFields().add(metaField);
        }

        return metaModel;
    }

    /**
     * 一对多关联字段扫描<br>
     * 由于本注解是标注在指向另一个模型的字段上的，故需要另一个模型的各种信息
     */
    public static void scanHasManyField(ZWebConfig zwebConfig, Class<?> modelClass, HasMany hasManyAnn,
                                        ZWebMetaField metaField) {
        // Marks the field as the one side of a one-to-many link and builds a separate meta field
        // for the back-pointing field in the child model. The owning field's model class must
        // already be set, because the default mapped-by name is derived from it.
        metaField.setType(JoinType.OneToMany.toString());
        metaField.setIsMany(true);
        ZWebMetaField mappedBy = new ZWebMetaField();
        mappedBy.setModelClass(modelClass);
        mappedBy.setZwebConfig(zwebConfig);
        metaField.setMappedBy(mappedBy);
        metaField.setAutoFetch(hasManyAnn.autoFetch());
        // 关联模型中的映射字段名
        String mappingByFieldName = hasManyAnn.mappedBy();
        // Example: a List<OrderItem> items field in class Order with blank mappedBy looks for a
        // field named order in OrderItem.
        if (CommonUtil.isBlank(mappingByFieldName)) {
            // 默认以当前模型的类名，首字母转小写作为关联字段名
            mappingByFieldName = CommonUtil.toLowCaseFirst(metaField.getModelClass().getSimpleName());
        }
        mappedBy.setFieldName(mappingByFieldName);
        // 获取关联字段上的Column注解的name属性作为列名
        ReflectUtil reflectUtil = ReflectUtils.get(modelClass);
        Field f = reflectUtil.getField(mappingByFieldName);
        // A mapped-by name that is not a field of the child class aborts the scan with a
        // RuntimeException.
        if (f == null) {
            throw new RuntimeException("mappedBy->" + mappingByFieldName + " is not a valid field of " + modelClass);
        }
        // The column name follows the same rule as in scan: the @Column name if non-blank, else
        // the field name.
        String colName = f.getName();
        Column colAnn = f.getAnnotation(Column.class);
        if (colAnn != null) {
            if (!CommonUtil.isBlank(colAnn.name())) {
                colName = colAnn.name();
            }
        }
        mappedBy.setColumnName(colName);
    }

    /**
     * 外键（普通字段）扫描<br>
     * 由于本注解是标注在指向另一个模型的字段上的，故需要另一个模型的被引用字段信息
     */
    public static void scanFKField(ZWebConfig zwebConfig, Class<?> modelClass, Column columnAnn,
                                   ZWebMetaField metaField) {
        // Marks the field as a many-to-one foreign key and builds a meta field for the referenced
        // field of the target model. Because scan calls this after its role blocks, the @Column
        // autoFetch value set here wins over the false those blocks set.
        metaField.setType(JoinType.ManyToOne.toString());
        metaField.setFk(true);
        ZWebMetaField reference = new ZWebMetaField();
        reference.setModelClass(modelClass);
        reference.setZwebConfig(zwebConfig);
        metaField.setReference(reference);
        metaField.setAutoFetch(columnAnn.autoFetch());
        // 有关联字段名用关联字段名，没有用主键
        reference.setFieldName(columnAnn.referenceFieldName());
        // Only fields with @Column or @Id are candidates, and the first match ends the loop; if
        // nothing matches, this method sets no column name on the reference.
        ReflectUtil reflectUtil = ReflectUtils.get(modelClass);
        for (Field f : reflectUtil.getFields()) {
            Column colAnn = f.getAnnotation(Column.class);
            // an @Id field without @Column is a column under its field name
            if (colAnn != null || f.getAnnotation(Id.class) != null) {
                String colName = colAnn == null ? null : colAnn.name();
                if (colName == null || colName.trim().length() == 0) {
                    colName = f.getName();
                }
                // Example: for @Column Dept dept with blank referenceFieldName, where Dept has @Id
                // Long id without @Column, the reference becomes field id and column id; with
                // referenceFieldName = "code" and @Column(name = "dept_code") String code, it
                // becomes column dept_code.
                if (reference.getFieldName() == null || reference.getFieldName().trim().length() == 0) {
                    if (f.getAnnotation(Id.class) != null) {
                        reference.setFieldName(f.getName());
                        reference.setColumnName(colName);
                        break;
                    }
                } else {
                    if (reference.getFieldName().equals(f.getName())) {
                        reference.setColumnName(colName);
                        break;
                    }
                }
            }
        }
    }
}
