package net.quavadex.core.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import net.quavadex.core.ZWeb;
import net.quavadex.core.util.ConfigUtil;

import org.ho.yaml.Yaml;

/**
 * config of .yml file
 *
 * @see MapConfig
 */
public class YmlConfig extends MapConfig<String, Object>{

    /**
     * create a config with .yml file path
     *
     * @param path
     */
    public YmlConfig(String path) {
        // The path goes through ZWeb.Constants.resolve_path before the file is opened.
        this(new File(ZWeb.Constants.resolve_path(path)));
    }

    /**
     * create a config with .yml file
     *
     * @param ymlFile
     */
    public YmlConfig(File ymlFile) {
        if(ymlFile == null) {
            throw new RuntimeException("config file can not be null");
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) Yaml.load(ymlFile);
            ConfigUtil.copy(map, this);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
