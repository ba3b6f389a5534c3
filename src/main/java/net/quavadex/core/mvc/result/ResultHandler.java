package net.quavadex.core.mvc.result;

import java.io.IOException;

import net.quavadex.core.ZWeb;
import net.quavadex.core.mvc.RequestContext;
import net.quavadex.core.mvc.Result;
import net.quavadex.core.plugin.ExtensionPoint;

/**
 * 结果处理者
 * 
 *
 */
public interface ResultHandler extends ExtensionPoint {


    /**
     * 是否必须允许，如果允许，则会执行process()方法
     * @param result 结果对象
     * @return 是否允许
     */
    public boolean acceptable(Result result);


    /**
     * 处理
     * @param result 结果
     * @param context 请求上下文
     * @param zweb ZWeb
     * @return 是否成功
     * @throws IOException 异常
     */
    public boolean process(Result result, RequestContext context, ZWeb zweb) throws IOException;


}
