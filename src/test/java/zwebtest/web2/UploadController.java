/*
 * Echoes a multipart POST as plain text: the title, f's UTF-8 content, the fs count and first two
 * sizes, whether f's FileItem holds the same File, then three paths.
 */
package zwebtest.web2;

import java.io.File;
import java.nio.file.Files;

import net.quavadex.core.mvc.RequestParameters;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.mvc.Results;
import net.quavadex.core.mvc.annotation.Controller;
import net.quavadex.core.mvc.annotation.POST;
import net.quavadex.core.mvc.annotation.Param;

@Controller
public class UploadController {
  @POST
  public Result put(@Param("title") String title, @Param("f") File f, @Param("fs") File[] fs,
      @Param("f") RequestParameters.FileItem item) throws Exception {
    // Expects at least two fs files, since reading fs[1] throws otherwise.
    return Results.text_plain(title + "|" + new String(Files.readAllBytes(f.toPath()), "UTF-8") + "|" + fs.length + ":"
        + fs[0].length() + "," + fs[1].length() + "|" + (item.getFile() == f) + "\n" + f + "\n" + fs[0] + "\n" + fs[1]);
  }
}
