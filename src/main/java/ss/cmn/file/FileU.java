/*
 * Static file helpers built on java.io and Commons IO. They cover recursive listing and filtering,
 * path and name splitting, canonical-path containment tests, and MD5 content comparison. They also
 * handle UTF-8 text reading and writing, channel copying, moving, backups, directory cleanup, and
 * directory names derived from a hash, an id or the time. Many helpers report I/O failure by
 * logging and returning false or null, while bakFile, md5FileCont, fetchFileByC and wrSetByCrlf
 * declare IOException instead. Paths are compared after canonicalization through rdPureFileName,
 * which isChildFile, cmptRelDir and the FileNameCmper ordering all rely on.
 */
package ss.cmn.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.cmn.lambda.LambdaFunction;
import ss.cmn.str.StrDate;
import ss.cmn.stream.StreamU;
import ss.log.SsLog;

public class FileU {
	private final static Logger log4j = LogManager.getLogger(FileU.class);

	/**
	 * 获取目录下的所有 /xxx/XXXX.txt 文件
	 * 获取指定类型的文件名
	 * 
	 * @param result 缓存结果的返回集合
	 * @param dir 输入文件夹
	 * @param ext 扩展名不为null，且结果中不存在目录
	 * @return 输入结果集
	 */
	public static List<String> rdFileNameListByExt(List<String> result, String dir, String ext) {
		File root = new File(dir);
		File[] files = root.listFiles();
		
		// dir 不是目录或无法读取
		if(files==null) {
			return result;
		}
		
		for (File file : files) {
			String filename = file.getAbsolutePath();
			// Depth-first: a directory's contents are added before the directory itself, and
			// directories are added only when ext is null.
			if (file.isDirectory()) {
				rdFileNameListByExt(result, filename, ext);
				if (ext == null) {
					result.add(filename);
				}
				continue;
			}
			
			if (ext == null) {
				result.add(filename);
			} else if (filename.endsWith(ext)) {
				result.add(filename);
			}
		}
		return result;
	}

	/**
	 * 根据后缀查询文件或目录文件夹
	 * 
	 * @param file 文件或目录
	 * @param exts 文件扩展名
	 * @return 文件列表
	 */
	public static List<File> rdFileListByExt(File file, String...exts) {
		// An empty extension list becomes null, which Commons IO listFiles treats as all files;
		// extensions are given without the dot, for example "txt".
		if (exts.length < 1) {
			exts = null;
		}
		List<File> result = new ArrayList<>();
		// A single file is returned as it is, whatever its extension; a path that is neither a
		// file nor a directory gives an empty list.
		if (file.isFile()) {
			result.add(file);
		} else if (file.isDirectory()) {
			result.addAll(FileUtils.listFiles(file, exts, true));
		}
		return result;
	}
	
	/**
	 * 返回一个文件对象的规范化路径，失败时返回绝对路径
	 *
	 * @param dest 文件对象
	 * @return 返回规则化后的路径
	 */
	public static String rdPureFileName(File dest) {
		try {
			// The canonical form resolves "." and ".." and symbolic links, so two spellings of one
			// path compare equal.
			return dest.getCanonicalPath();
		} catch (IOException e) {
			return dest.getAbsolutePath();
		}
	}
	
	/**
	 * 判断某个文件是否在某个目录下面;
	 * 
	 * 用于判断   某个路劲是否在某个路径里面
	 * 
	 * @param subFile   文件对象
	 * @param parent    可能父目录
	 * @return  true 在此目录下
	 */
	public static boolean isChildFile(File subFile,File parent) {
		boolean ischld=false;
		
		if(parent==null||subFile==null) {
			return false;
		}
		if(!parent.exists()||!subFile.exists()) {
			return false;
		}
		if(parent.isFile()) {//仅仅在父目录下进行判断
			return ischld;
		}
		String s = FileU.rdPureFileName(parent);
		// The trailing separator keeps "/a/bc" from counting as inside "/a/b". A directory subFile
		// gets one too, so a directory counts as inside itself.
		s=!s.endsWith(File.separator) ? s + File.separator : s;
		String d = FileU.rdPureFileName(subFile);
		d=subFile.isDirectory()&&!d.endsWith(File.separator) ? d + File.separator : d;
		//判断
		ischld=d.startsWith(s);
		return ischld;
	}
	

	/**
	 * 比较两个文件的内容是否完全一样
	 */
	public static boolean equalFileCont(File file0, File file1) {
		if (!file0.exists() || !file1.exists()) {
			return false;
		}
		try (InputStream fis0 = new FileInputStream(file0);
		     InputStream fis1 = new FileInputStream(file1)) {
			// Equal MD5 digests are taken as equal content; both streams are read to the end.
			return DigestUtils.md5Hex(fis0).equals(DigestUtils.md5Hex(fis1));
		} catch (IOException e) {
			log4j.error("FileU.equalFileCont( 异常", e);
			return false;
		}
	}

	/**
	 * Returns a lowercase 32-character hex digest; I/O errors reach the caller.
	 */
	public static String md5FileCont(File file) throws IOException {
		try (FileInputStream input = new FileInputStream(file)) {
			return DigestUtils.md5Hex(input);
		}
	}
	
	/**
	 * 直接读出文本内容
	 *
	 * @param path 区分绝对路径：/、./ 、 盘根路径
	 * @return 文本内容
	 */
	public static String rdStr(String path) {
		File file = new File(path);
		// Returns null on a missing path, a directory or a read error; otherwise returns the whole
		// file decoded as UTF-8.
		if (!file.isFile()) {
			SsLog.print("文件不存在：" + path);
			return null;
		}
		
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			log4j.error("FileU.rdStr( 异常", e);
		}
		return null;
	}
	
	/**
	 * 文件写入指定内容，覆盖
	 *
	 * @param filePath    文件所在路径
	 * @param fileContent 文件内容
	 * @return 是否写入成功
	 */
	public static boolean wrStr(String filePath, String fileContent) {
	    File f = new File(filePath);
	    // getParentFile is null for a bare file name, which needs no directory to be created.
	    if (f.getParentFile() != null && !f.getParentFile().exists()) {
	        f.getParentFile().mkdirs();
	    }
	    
	    try {
	        // Replaces any existing content with UTF-8 text; any IOException is logged and gives
	        // false.
	        FileUtils.writeStringToFile(f, fileContent, StandardCharsets.UTF_8);
	    } catch (IOException e) {
	        log4j.error("FileU.wrStr( 异常", e);
	        return false;
	    }
	    return true;
	}
	
	
	/**
	 * 按行追加写入内容，每50行写一次
	 * @param lines 行
	 * @param file 目标文件
	 */
	public static void wrListByCrlf(final List<String> lines, File file){
		// Appends in the chunks of 50 lines that StreamU.splitListToListList makes. Every element
		// is followed by "\n", and earlier file content is kept because the write appends.
		StreamU.splitListToListList(lines, 50).stream()
	.map(ls -> ls.stream().collect(Collectors.joining("\n", "", "\n")))
	.forEach(LambdaFunction.consumer(msg -> FileUtils.writeStringToFile(file, msg, StandardCharsets.UTF_8, true)));
	}
	
	public static void wrSetByCrlf(final Set<String> lines, File file) throws IOException{
		// Same as wrListByCrlf but for a set; lines are written in the set's iteration order.
		StreamU.splitSetToSetList(lines, 50).stream()
	.map(ls -> ls.stream().collect(Collectors.joining("\n", "", "\n")))
	.forEach(LambdaFunction.consumer(msg -> FileUtils.writeStringToFile(file, msg, StandardCharsets.UTF_8, true)));
	}
	
	/**
	 * file to file
	 *
	 * @param srcFilePath  源文件名
	 * @param destFilePath 目标文件名
	 * @return 是否复制成功
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath) {
	    final File srcFile = new File(srcFilePath);
	    final File destFile = new File(destFilePath);
	    return copyFileByC(srcFile, destFile);
	}
	
	/**
	 * file to file
	 * 通过FileChannel复制，目标文件不存在时自动创建
	 *
	 * @param srcFile  源文件
	 * @param destFile 目标文件
	 * @return 是否复制成功
	 */
	public static boolean copyFileByC(File srcFile, File destFile) {
	    if (!srcFile.isFile()) {
	        SsLog.print("文件不存在：" + srcFile.getName());
	        return false;
	    }
	
	    // Parent directories and an empty target are created first; an existing target is
	    // truncated when the FileOutputStream opens it.
	    if (!destFile.exists()) {
	
	        try {
	            destFile.getAbsoluteFile().getParentFile().mkdirs();
	            destFile.createNewFile();
	        } catch (IOException e) {
	            log4j.error("FileU.copyFileByC( 异常", e);
	            return false;
	        }
	    }
	
	    try (
	            FileInputStream fis = new FileInputStream(srcFile);
	            FileOutputStream fos = new FileOutputStream(destFile);
	            FileChannel srcChannel = fis.getChannel();
	            FileChannel destChannel = fos.getChannel()
	    ) {
	        srcChannel.transferTo(0, srcChannel.size(), destChannel);
	
	    } catch (IOException e) {
	        log4j.error("FileU.copyFileByC( 异常", e);
	        return false;
	    }
	    return true;
	}
	
	public static boolean copyRes(Class<?> clazz, final String name, final File destDir) {
	    // A name starting with "/" is looked up from the classpath root, otherwise relative to
	    // clazz's package; the copy is written under destDir at the same relative name.
	    final File dest = new File(destDir, name);
	    dest.getParentFile().mkdirs();
	    try (InputStream input = clazz.getResourceAsStream(name);
	         FileOutputStream fos = new FileOutputStream(dest)) {
	        IOUtils.copy(input, fos);
	        return true;
	    } catch (Exception e) {
	        SsLog.log("READ RESOURCE ERR:" + name);
	        log4j.error("FileU.copyRes( 异常", e);
	        return false;
	    }
	}
	
	/**
	 * 文件移动覆盖
	 *
	 * @param srcFilePath  源文件名
	 * @param destFilePath 目标文件名
	 * @return 是否移动成功
	 */
	public static boolean moveFile(String srcFilePath, String destFilePath) {
	    // Copy, then delete: the result is true only when both succeed, and if the delete fails
	    // the copy stays at the destination.
	    boolean isReplace = copyFile(srcFilePath, destFilePath);
	    if (isReplace) {
	        return FileUtils.deleteQuietly(new File(srcFilePath));
	    }
	    return false;
	}
	
	/**
	 * 重置目录：删除后重新创建
	 *
	 * @return 重置成功文件夹或未操作文件
	 */
	public static File resetDir(File dir) {
	    // A null dir or a regular file is returned untouched; anything else is deleted recursively
	    // and recreated empty.
	    return Optional.ofNullable(dir).filter(f -> !f.isFile()).map(f -> {
	        boolean exists = f.exists();
	        SsLog.print("删除文件夹：" + f + (exists ? "(已存在)" : "(不存在)"));
	        boolean finish = FileUtils.deleteQuietly(f);
	        if (exists && !finish) {
	            SsLog.log("XXXXXXXX，删除 " + f + " 出错");
	        }
	        f.mkdirs();
	        return f;
	    }).orElse(dir);
	}
	
	/**
	 * 递归清理空文件夹
	 */
	public static void delBlankDir(File dir) {
	    // empty dir delete
	    Optional.ofNullable(dir.listFiles()).map(Stream::of)
	            .ifPresent(s -> s.filter(File::isDirectory).forEach(FileU::delBlankDir));
	    // Subdirectories are handled first, so a directory emptied by removing them can then be
	    // removed. File.delete removes only empty directories, so any directory still holding
	    // files stays, and dir itself is removed too if it is empty.
	    if (dir.isDirectory() && dir.delete()) {
	        SsLog.print("清理空文件夹成功：" + dir);
	    }
	}

	/**
	 * 重命名文件，并自动创建两级目录
	 *
	 * @param file 需要备份的文件
	 * @param move true:删除原先的文件
	 * @return 备份后文件
	 */
	public static File bakFile(File file, boolean move) throws IOException {
	    if (file != null && file.exists()) {
	        String name = file.getName();
	        String backUpName = "bak." + name;
	        // The backup path is parent/bak.<name>/<StrDate.toIdStr()>/<name>, so /d/a.txt is
	        // copied or moved to /d/bak.a.txt/<id>/a.txt; a null or missing file returns null.
	        String datePath = StrDate.toIdStr();
	        File parentFile = file.getParentFile();
	        File bkFolder = new File(parentFile, backUpName);
	        File dateDir = new File(bkFolder, datePath);
	        File bk = new File(dateDir, name);
	
	        if (file.isDirectory()) {
	            bk.getParentFile().mkdirs();
	            if (move) {
	                FileUtils.moveDirectory(file, bk);
	            } else {
	                FileUtils.copyDirectory(file, bk);
	            }
	        } else {
	            bk.getParentFile().mkdirs();
	            if (move) {
	                FileUtils.moveFile(file, bk);
	            } else {
	                FileUtils.copyFile(file, bk);
	            }
	        }
	
	        return bk;
	    }
	    return null;
	}

	/**
	 * 根据MD5得到目录
	 *
	 * @param md5    md5
	 * @param length 层级长度
	 */
	public static String cmptDirByMd5(String md5, int length) {
		StringBuilder result = new StringBuilder();
	    // length must be positive. "abcde" with length 2 gives "ab/cd/e/", with a shorter last
	    // piece.
	    for (int i = 0; i < md5.length(); i += length) {
	        int end = i + length;
	        if (md5.length() < end + 1) {
	            end = md5.length();
	        }
	
	        result.append(md5, i, end).append("/");
	    }
	
	    return result.toString();
	}
	
	/**
	 * 根据ID得到目录
	 *
	 * @param id     文章id
	 * @param length 层级长度
	 */
	public static String cmptDirById(Long id, int length) {
	    if (id == null) {
	        return "";
	    }
	    StringBuilder result = new StringBuilder();
	    String idStr = String.valueOf(id);
	    int i = 0;
	    // The do-while always emits at least one segment: 12345 with length 2 gives "12/34/5/",
	    // and 7 gives "7/".
	    do {
	        int end = Math.min(i + length, idStr.length());
	        result.append(idStr, i, end).append("/");
	        i += length;
	    } while (i < idStr.length());
	
	    return result.toString();
	}
	
	/**
	 * 将时间转为目录
	 */
	public static String cmptDirByTime() {
	    // Gives two levels, a date directory and an hour-minute directory, each ending in "/",
	    // using the system default time zone.
	    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd/HH-mm/"));
	}
	
	/**
	 * 根据扩展名获取与文件 无关的基本名字
	 *
	 * @param path 路径
	 * @param ext  扩展名 为null是获取没有后缀的名字
	 * @return 文件基本名
	 */
	public static String splitBaseName(String path, String ext) {
	    // Both slash and backslash count as separators; ext must occur
	    // in the name or substring throws.
	    String name = path.substring(path.replace('\\', '/').lastIndexOf("/") + 1);
	    if (ext != null) {
	        // lastIndexOf strips only the final occurrence, so "x/c.txt.txt" with ".txt" gives
	        // "c.txt"; with ext null the whole last segment, extension included, is returned.
	        name = name.substring(0, name.lastIndexOf(ext));
	    }
	    return name;
	}
	
	/**
	 * 获取父目录
	 */
	public static String splitParentDir(String path) {
	    // Returns everything before the last "/" or "\", so "a/b/c.txt" gives "a/b"; the path must
	    // contain a separator, or substring throws.
	    return path.substring(0, path.replace('\\', '/').lastIndexOf("/"));
	}
	
	/**
	 * 分离后缀
	 */
	public static String splitExt(String fileName) {
	    // Keeps the dot: "a.tar.gz" gives ".gz"; a name without a dot makes substring throw.
	    return fileName.substring(fileName.lastIndexOf("."));
	}
	
	/**
	 * 拼接字符串的路径
	 */
	public static String combFileName(String root, String...subs) {
	    StringBuilder sb = new StringBuilder(root);
	    
	    if (subs != null) {
	        for (String p : subs) {
	            sb.append("/").append(p);
	        }
	    }
	    
	    // Runs of slashes collapse to one, so combFileName("a/", "/b", "c") gives "a/b/c".
	    return sb.toString().replaceAll("/+", "/");
	}
	
	/**
	 * 判断带后缀的文件
	 * 获取指定文件
	 *
	 * @param f   文件或目录
	 * @param ext 扩展名
	 * @return true：符合
	 */
	public static boolean chkFileExt(File f, String ext) {
	    // Only the name is lowercased, so ext must be given in lower case to match, for example
	    // ".txt".
	    return f.isFile() && f.getName().toLowerCase().endsWith(ext);
	}
	
	/**
	 * 获取文件相对于当前目录的路径
	 */
	public static String cmptRelDir(File dir, File file) {
	    String base_ = rdPureFileName(dir);
	    String file_ = rdPureFileName(file);
	    if (!base_.endsWith(File.separator)) {
	        base_ = base_ + File.separator;
	    }
	    // Removes the base prefix: dir /a and file /a/b/c.txt give "b/c.txt"; a file whose path
	    // does not contain the base comes back unchanged.
	    return file_.replace(base_, "");
	}

	/**
	 * 递归获取目录下符合过滤器的文件，按路径排序
	 *
	 * @param file   目录
	 * @param filter 过滤器
	 * @return 文件集合
	 */
	public static Set<File> rdFileNameSetByFilter(final File file, final FilenameFilter filter) {
	    Set<File> result = new TreeSet<File>(new FileNameCmper());
	    if(file.isDirectory()) {
	    	// requireNonNull throws if the directory cannot be listed; the TreeSet keeps
	    	// canonical-path order and removes duplicates. The filter is for files, not for the
	    	// directories that are searched.
	    	for (File f : Objects.requireNonNull(file.listFiles((dir, name) -> new File(dir, name).isDirectory() || filter.accept(dir, name)))) {
	    		if (f.isFile()) {
	    			result.add(f);
	    		} else if (f.isDirectory()) {
	    			result.addAll(rdFileNameSetByFilter(f, filter));
	    		}
	    	}
	    	return result;
	    }
	    // Reached for a regular file or for a path that does not exist.
	    throw new IllegalArgumentException("XXXXXXXX，不是文件夹：" + file);
	}

	/**
	 * 如果没有file命名的文件，则构建
	 *
	 * @param file 文件路径
	 * @return 文件路径
	 */
	public static File fetchFileByC(File file) throws IOException {
	    // An existing file is left alone and a null file returns null; otherwise the parent
	    // directories and an empty file are created.
	    if (file != null && !file.exists()) {
	        file.getAbsoluteFile().getParentFile().mkdirs();
	        file.createNewFile();
	        SsLog.print("创建：" + file);
	    }
	    return file;
	}
	
}
