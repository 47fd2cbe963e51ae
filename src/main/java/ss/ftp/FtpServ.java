/*
 * Handles file upload and download over HTTP for the inherited request and response. ulByA parses
 * a multipart request into form fields and file parts. It saves each file part under a generated
 * UUID name and writes JSON holding the field values plus a fileList of per-file results. dlByHttp
 * picks a base directory by the type parameter and rejects paths that resolve outside it. It then
 * sets disposition and content-type headers, and doDlByHttp streams the file, honouring one Range
 * header for resumed or partial downloads.
 */
package ss.ftp;

import base.SsC;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.AppB;
import ss.cmn.file.FileU;
import ss.cmn.str.StrUuid;
import ss.log.SsLog;
import ss.serv.Serv;

public class FtpServ extends Serv{
  private static final Logger log4j = LogManager.getLogger(FtpServ.class);

  /**
   * 从请求中（apache-fileUpload）解析提交的文件的内容
   * 并写给response.
   *
   * 取fieldVal时有可能以GBK（默认值）编码
   */
  public void ulByA() throws IOException {
    final Writer writer = super.fetchWriter();

    // Keys come from isFormField: true holds ordinary form fields, false holds file parts. The map
    // is empty when nothing was sent or parsing failed, and the client then gets "{}".
    final Map<Boolean, List<DiskFileItem>> itemsMap = rdFileItemMapByReq();
    if (itemsMap.isEmpty()) {
      writer.write(new JsonObject().toString());
      return;
    }

    //1.文件名等其他参数在redactor里必须写到form里
    final Map<String, Object> m1 = rdFieldVal(itemsMap.getOrDefault(true, new ArrayList<>()));
    // The type parameter decides in wrUlFile whether files go to the image directory or the upload
    // directory.
    final String ulType = req.getParameter("type");

    // Each file part becomes one result map, in order; getOrDefault covers a request that carries
    // only form fields.
    final List<Map<String, Object>> m0 = itemsMap.getOrDefault(false, new ArrayList<>()).stream().map(item->wrUlFile(item, ulType)).collect(Collectors.toList());
    // The file results are put last, so they replace any form field that was itself named
    // fileList.
    m1.put("fileList", m0);
    writer.write(new Gson().toJson(m1));
  }

  /**
   * Returns either {path, fileName} for a saved file or {state:"error", message} for a rejected or
   * failed one, so one bad file never stops the others.
   */
  private Map<String, Object> wrUlFile(final DiskFileItem item, final String ulType) {
    final String filename = FileU.splitBaseName(item.getName(), null);
    // Blank names and names matching the FtpC.FTP_noExt pattern are refused before anything is
    // written to disk.
    if (StringUtils.isBlank(filename) || filename.matches(FtpC.FTP_noExt)) {
      final Map<String, Object> m = new HashMap<>();
      m.put("state", "error");
      m.put("message", "fileNotAllow:"+filename);
      return m;
    }

    try {
      String relFileName;
      final String pathStr;
      // Image uploads keep the original extension on a UUID name and report a path relative to
      // imgBaseDir. Other uploads are stored as ulDir plus a bare UUID, and that full path is what
      // gets reported.
      if (FtpC.FTP_imgType.equals(ulType)) {
        relFileName = StrUuid.makeUuid()+FileU.splitExt(filename);
        pathStr = AppB.imgBaseDir+relFileName;
      } else {
        pathStr = AppB.ulDir+StrUuid.makeUuid();
        relFileName = pathStr;
      }

      item.write(Paths.get(pathStr));

      final Map<String, Object> m = new HashMap<>();
      m.put("path", relFileName);
      m.put("fileName", filename);
      return m;
    } catch (final Exception e) {
      log4j.error("FtpServ.wrUlFile( 异常", e);

      final Map<String, Object> m = new HashMap<>();
      m.put("state", "error");
      m.put("message", "save file err:"+filename);
      return m;
    }
  }

  /**
   * 解析请求中的文件项，按是否为表单域分组
   */
  private Map<Boolean, List<DiskFileItem>> rdFileItemMapByReq() {
    // Parts the factory does not keep in memory are written to this temp directory under the
    // application root, so it is created on first use.
    final File temp = new File(AppB.appRoot+"_temp");
    if (!temp.exists()) temp.mkdirs();

    final DiskFileItemFactory diskFactory = new DiskFileItemFactory.Builder().setBufferSize(FtpC.FTP_bufSize).setFile(temp).get();

    final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<>(diskFactory);

    // If the whole request exceeds FTP_maxSize, parseRequest throws. The catch below only logs it,
    // which leaves the list empty and makes ulByA answer "{}".
    upload.setSizeMax(FtpC.FTP_maxSize);

    final List<DiskFileItem> fileItems = new ArrayList<>();
    try {
      fileItems.addAll(upload.parseRequest(req));
    } catch (final FileUploadException e) {
      log4j.error("FtpServ.rdFileItesMapByReq() 异常", e);
    }
    // groupingBy creates only the keys that occur, which is why callers read the result with
    // getOrDefault.
    return fileItems.stream().collect(Collectors.groupingBy(DiskFileItem::isFormField));
  }

  /**
   * Values are decoded as UTF-8 and trimmed; on an IOException the value is read again with
   * getString() and the default charset. A repeated field name keeps the last value.
   */
  private Map<String, Object> rdFieldVal(final List<DiskFileItem> fieldItems){
    final Map<String, Object> map = new HashMap<>();
    for (final DiskFileItem item : fieldItems) {
      final String fieldName = item.getFieldName();
      String fieldValue;
      try {
        fieldValue = item.getString(StandardCharsets.UTF_8).trim();
      } catch (final IOException e) {
        log4j.error("FtpServ.rdFieldVal( 异常", e);
        fieldValue = item.getString().trim();
      }
      if ("name".equals(fieldName))
        map.put("name", fieldValue);
      else if ("callback".equals(fieldName)) {
        // A callback sent as the literal text "null" is stored as an empty string.
        if ("null".equals(fieldValue))//null时，不执行回调
          fieldValue = "";
        map.put("callback", fieldValue);
      } else
        map.put(fieldName, fieldValue);
    }
    return map;
  }






  //*************FTP DOWNLOAD
  @SuppressWarnings("resource")
  public void dlByHttp() {
    final HttpServletRequest request = req;
    final HttpServletResponse response = resp;

    try {
      // reset clears any status and headers already buffered before this response sets its own.
      response.reset();

      final String path = request.getParameter("path");
      final String dlType = request.getParameter("type");

      // Type img serves from imgBaseDir, the UEditor type from webRoot, and any other type from
      // appRoot.
      final String baseDir;
      if (FtpC.FTP_imgType.equals(dlType))
        baseDir = AppB.imgBaseDir;
      else if (FtpC.FTP_UEditorType.equals(dlType))
        baseDir = AppB.webRoot;
      else
        baseDir = AppB.appRoot;
      final File file = new File(baseDir+path);
      // The path is checked for null before use, and isInBaseDir compares canonical paths. A path
      // such as "../x" that resolves outside the chosen base gets a 404.
      if (path == null || !isInBaseDir(baseDir, file)) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // The status is 200 only for a regular file; doDlByHttp sends 404 for anything else.
      response.setStatus(file.isFile() ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NOT_FOUND);

      // Either parameter turns the response into an attachment named after the file.
      if (StringUtils.isNotBlank(request.getParameter("withname"))//带文件名下载
            || StringUtils.isNotBlank(request.getParameter("download"))) {//mui
        final String fileNameSrc = file.getName();
        // The name is URL-encoded as UTF-8. If the encoded form exceeds 150 characters, the raw
        // UTF-8 bytes are reinterpreted as ISO-8859-1 instead.
        String filename = URLEncoder.encode(fileNameSrc, StandardCharsets.UTF_8);//这里注意用UTF-8
        if (filename.length()>150) {
          filename = new String(fileNameSrc.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        }
        // URLEncoder escapes these punctuation characters; the replacements turn them back into
        // literals in the header name. "%25" is restored last.
        filename = filename.replace("%2B", "+")
                .replace("%3D", "=")
                .replace("%26", "&")
                .replace("%21", "!")
                .replace("%40", "@")
                .replace("%23", "#")
                .replace("%24", "$")
                .replace("%25", "%")
                .replace("%5E", "^");

        //对mui,必须在这里加[content-de]
        response.setHeader("Content-Disposition", "attachment;filename="+filename);
        response.setHeader("content-disposition", "attachment;filename="+filename);
      }
      //下面两句一定要放在上面2句后面，否则下载的文件会变为application/octet-stream;charset=utf-8格式
      //针对mui,需要指定content type才能出对应的图形
      response.setContentType(rdContType(file));
      response.setHeader("Content-Type", rdContType(file));

      // The headers must already be in place here, because doDlByHttp starts writing the body.
      doDlByHttp(file, request, response);
    } catch (final Exception e) {
      log4j.error("UploadServ.dlByHttp() 异常", e);
    }
  }

  /**
   * @param request
   * @param response
   * HTTP(range requests)提供了一种随机下载的方式，利用它我们可以完成断点、分段下载等功能
   * 关键在于请求头信息中的：range: bytes=4677-
   * 格式                    返回内容
   * range:bytes=4896-      获取下标从4896开始到末尾的字节
   * range:bytes=0-65534    获取下标从0到65534的字节（前65535个字节）
   */
  @SuppressWarnings("resource")
  private void doDlByHttp(final File downloadFile, final HttpServletRequest request, final HttpServletResponse response) throws IOException{
    // fSize and fileLength below hold the same value. length() returns 0 for a missing file, which
    // the next check turns into a 404.
    final long fSize = downloadFile.length();

    if (!downloadFile.isFile()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    /** 待下载的文件大小*/
    final long fileLength = downloadFile.length();

    //begin从0开始
    long pastLength = 0;
    // Range mode: 0 sends the whole file, 1 handles "N-" (from N to the end), and 2 handles "N-M".
    int rangeSwitch = 0;
    // 1024-byte copy buffer; mode 2 relies on this size to split its reads.
    int bsize = 1024 * 1;
    final byte b[] = new byte[bsize];

    long contentLength = 0L; //客户端请求的字节总量
    final String range = request.getHeader("Range");
    int responseStatus = HttpServletResponse.SC_OK;

    //判定请求头range是否包含指定文件块的开始范围，若包含，则指定文件的开始
    if (range != null && !range.trim().isEmpty() && !"null".equals(range)) {
      responseStatus = HttpServletResponse.SC_PARTIAL_CONTENT;

      // Only the text after "bytes=" is parsed, as a single start-end pair.
      final String rangeBytes = range.replaceAll("bytes=", "");
      final String contentRange;

  		/**
  		 * bytes=969998336-
  		 * bytes=0-1023
       * bytes=523-1233
  		 */
  		if (rangeBytes.endsWith("-")) {// bytes=969998336- 形式的range
  			// Example: a 1000-byte file with "bytes=400-" gives pastLength 400, contentLength 600
  			// and Content-Range "bytes 400-999/1000".
  			rangeSwitch = 1;
  			final String temp2 = rangeBytes.substring(0,rangeBytes.indexOf('-'));
  			pastLength = Long.parseLong(temp2.trim());
  			contentLength = fileLength-pastLength;// 客户端请求的是 969998336 之后的字节（包括bytes下标索引为969998336的字节）
  			contentRange = "bytes "+pastLength+"-"+(fileLength-1)+"/"+fileLength;
  		} else {// bytes=1275856879-1275877358 形式的range
  			// Example: "bytes=0-1023" on a 5000-byte file gives contentLength 1024 and
  			// Content-Range "bytes 0-1023/5000"; the end is inclusive, hence the +1.
  			rangeSwitch = 2;
  			final String temp0 = rangeBytes.substring(0, rangeBytes.indexOf('-'));
  			final String temp2 = rangeBytes.substring(rangeBytes.indexOf('-')+1);
  			pastLength = Long.parseLong(temp0.trim());
  			final long toLength = Long.parseLong(temp2);
  			contentLength = toLength-pastLength+1; // 客户端请求的是 pastLength 到 toLength 之间的字节
  			contentRange = "bytes "+temp0+"-"+temp2+"/"+fSize;//Content-Range: bytes 969998336-969998338/969998339
  		}

      response.setHeader("Content-Range", contentRange);
      response.setHeader("Accept-Ranges", contentRange);
    } else {
      // Without a Range header the whole file is the content length.
      contentLength = fileLength;
    }
    SsLog.print("pastLength："+pastLength);

    // Only ranged requests get status 206. A full download keeps the 200 set by dlByHttp and gets
    // a Content-Range covering the whole file.
    if (rangeSwitch!=0) {// 1或2，断点续传
      response.setStatus(responseStatus);//206
      SsLog.print("即将开始断点续传...");
    } else {// 0，从头开始的全文下载
      response.setHeader("Content-Range", "bytes 0-"+(fileLength-1)+"/"+fileLength);//Content-Range: bytes 969998336-969998338/969998339
    }

    //用字节流输出文件内容
    try (final OutputStream os = response.getOutputStream();
            final OutputStream out = new BufferedOutputStream(os);
            final RandomAccessFile raf = new RandomAccessFile(downloadFile, "r")) {

      // Content-Length is set before any body bytes are written to the buffered stream.
      response.setHeader("Content-Length", String.valueOf(contentLength));

      //begin从0开始
      long outLength = 0;
      int n = 0;
      switch (rangeSwitch) {
        // Mode 0 falls through to mode 1; its pastLength is 0, so both copy from pastLength to end
        // of file in 1024-byte chunks.
        case 0: //普通下载，或者从头开始的下载，同1
        case 1: //是从某个字节开始，到文件末尾
          raf.seek(pastLength);// 将文件的读写指针定位到pastLength(客户端发送过来的断点，如1024)字节处
          while ( (n = raf.read(b)) != -1) {
            out.write(b, 0, n);
            outLength += n;
          }
          break;
        case 2: //是开始字节--结束字节
          raf.seek(pastLength);// 将文件的读写指针定位到pastLength(客户端发送过来的断点，如1024)字节处
          long readLength = 0; //读取的累计长度
          // Full blocks are read while at least bsize bytes remain, then the remainder is read.
          // Example: contentLength 2500 reads 1024 twice, stops at 2048 (more than 1476), then
          // reads 452. An exact multiple ends with a zero-length read.
          while ( readLength <= contentLength-bsize) {
            n = raf.read(b);
            readLength += n;
            out.write(b, 0, n);
            outLength += n;
          }
          if (readLength<=contentLength) {
            n = raf.read(b, 0, (int) (contentLength-readLength));
            out.write(b, 0, n);
            outLength += n;
          }
          break;
      }
      // Logs the requested length against the bytes actually sent, so short reads show up here.
      SsLog.print("Content-Length为："+contentLength+"；实际输出字节数："+outLength);
      out.flush();
    } catch (final Exception e) {
      log4j.error("FileU.doDlByHttp( 异常", e);
    }
  }

  /**
   * Canonical forms resolve "." and ".." and symbolic links. Path.startsWith compares whole
   * components, so "/data/img2" is not inside "/data/img". A null baseDir falls back to "", the
   * canonical working directory.
   */
  private static boolean isInBaseDir(final String baseDir, final File file) throws IOException {
    final File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
    return file.getCanonicalFile().toPath().startsWith(base.toPath());
  }

  /**
   * The extension is the text after the last dot, lowercased. With no dot, lastIndexOf gives -1
   * and the whole name is used, so "README" looks up "readme". A trailing dot gives an empty
   * extension and null. An unmatched extension falls back to the map's "*" entry.
   */
  private String rdContType(final File f) {
    final String filename = f.getName();
    final int index = filename.lastIndexOf(".")+1;
    final String extension = (filename.substring(index)).toLowerCase();
    if (StringUtils.isBlank(extension)) {
      return null;
    }

    final String result = SsC.mimeTypeMap.get(extension);
    if (StringUtils.isNotBlank(result)) {
      SsLog.print("1:"+result);
      return result;
    }

    SsLog.log("XXXXXXXX 没匹配到content type的后缀："+extension);
    return SsC.mimeTypeMap.get("*");
  }
}
