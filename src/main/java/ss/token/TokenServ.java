/*
 * Handles the page-unload request that discards the tokens a page created. It reads a
 * comma-separated tokenList from either a plain or a multipart request, then removes each token
 * found in the shared tag map on a background thread.
 */
package ss.token;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import ss.cmn.lambda.LambdaFunction;
import ss.serv.Serv;

/**
 * Description:Servie服务，主要处理token相关的操作
 */
public class TokenServ extends Serv {
    /**
     * 清除页面中设置的token，页面卸载事件调用
     * @throws FileUploadException 解析multipart请求失败
     */
    public void clearPageToken() throws FileUploadException {
        HttpServletRequest request = req;
        String tokenList;
        //multipart请求需单独解析参数
        if (JakartaServletFileUpload.isMultipartContent(request)) {
            // getParameter does not see multipart form fields without multipart configuration,
            // hence the separate parse.
            tokenList = getTokenListFromMultipartContent();
        } else {
            tokenList = request.getParameter("tokenList");
        }
        if (tokenList == null) {
            return;
        }
        // 在新线程中删除token
        new Thread(() -> {
            // Only the whole list is trimmed, so each entry must match a stored key exactly; for
            // example "t1,t2" gives "t1" and "t2".
            String[] tokens = tokenList.trim().split(",");
            for (String item : tokens) {
                if (TokenU.rdServTag(item) != null) {
                    TokenU.clearToken(item);
                }
            }
        }, "clearTokenServce").start();
    }

    /**
     * 从multipart请求中读取tokenList，多个值以逗号连接
     * 未取到时回退到普通请求参数
     * @return 转换后的结果
     * @throws FileUploadException 取决于配置
     */
    private String getTokenListFromMultipartContent() throws FileUploadException {
        // Parses the whole multipart body and reads every tokenList field as UTF-8, joining them
        // with commas. A body without such a field falls back to the plain parameter.
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory.Builder().get();
        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<>(diskFileItemFactory);
        Map<String, List<DiskFileItem>> paramMap = upload.parseParameterMap(req);
        return Optional.ofNullable(paramMap).map(m -> m.get("tokenList"))
                .map(itemList -> itemList.stream()
                        .map(LambdaFunction.function(item -> item.getString(StandardCharsets.UTF_8)))
                        .collect(Collectors.joining(","))).orElseGet(() -> req.getParameter("tokenList"));
    }
}
