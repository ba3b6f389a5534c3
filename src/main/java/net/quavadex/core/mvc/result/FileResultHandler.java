/*
 * Sends files held in a Result as a download. acceptable is true when the file map is non-empty.
 * process takes only the first map entry: its key becomes the attachment filename and its files
 * are either zipped together or, without zip, only the first file is sent.
 */
package net.quavadex.core.mvc.result;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.util.CommonUtil;
import net.quavadex.core.util.FileUtil;

/**
 * 文件结果处理者
 * 
 *
 */
public class FileResultHandler implements ResultHandler {

    @Override
    public boolean acceptable(Result result) {
        return result.getFileToOutputs().isEmpty()?false:true;
    }

    @Override
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException {
        byte[] data = null;
        Iterator<Map.Entry<String,List<File>>> it = result.getFileToOutputs().entrySet().iterator();
        // Only one entry is handled; any later entries in the map are ignored.
        if(it.hasNext()) {
            Map.Entry<String,List<File>> e = it.next();
            String name = e.getKey();
            List<File> files = e.getValue();

            if(result.isZip()) {
                context.response.setContentType("application/zip");
                // The name goes through CommonUtil.uriEncoding before being placed in the
                // Content-Disposition header.
                context.response.setHeader("Content-Disposition", 
                        new StringBuilder().append("attachment;filename=").append(CommonUtil.uriEncoding(name)).toString());
                data = FileUtil.toZipByte(files.toArray(new File[0]));
            } else {
                context.response.setContentType("application/x-download");
                context.response.setHeader("Content-Disposition", 
                        new StringBuilder().append("attachment;filename=").append(CommonUtil.uriEncoding(name)).toString());
                // Only the first file of the entry is read; the rest of the list is left out.
                data = FileUtil.toByte(files.get(0));
            }
            context.response.getOutputStream().write(data); 
        }
        // Returns true even when the iterator had no entry and nothing was written.
        return true;
    }

}
