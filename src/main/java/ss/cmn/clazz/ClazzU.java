/*
 * Finds classes by scanning a package through the context class loader's resources: directories
 * are walked for file URLs, and every entry of the jar is walked for jar URLs. Each .class found
 * is loaded by its fully qualified name. readClazzByPkg gathers the set, loadClazzByFile recurses
 * into directories with a growing package name, forName joins and loads the names, and findClazz
 * filters a gathered set down to subtypes of a given type. Other helpers read fields across the
 * superclass chain, test whether a name resolves, and take the last segment of a dotted name. A
 * class that fails to load is logged and skipped, so a scan returns whatever did load.
 */
package ss.cmn.clazz;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ss.log.SsLog;

/**
 * 字节码 工具类
 *
 */
public class ClazzU {
    private final static Logger log4j = LogManager.getLogger(ClazzU.class);

    /**
     * 获取目录下面class的filter
     */
    private static class ClassFileFilter implements FileFilter {
        /**
         * Selects whether directories pass; class files match by the ".class" name suffix alone,
         * case-sensitively.
         */
        private final boolean includeDir;

        public ClassFileFilter(boolean includeDir) {
            this.includeDir = includeDir;
        }

        @Override
        public boolean accept(File pathname) {
            return (includeDir && pathname.isDirectory()) || pathname.getName().endsWith(".class");
        }
    }

    /**
     * Shared by every loadClazzByFile call; directories must pass so the recursion can reach
     * subpackages.
     */
    private static final ClassFileFilter CLASS_FILE_FILTER = new ClassFileFilter(true);

    /**
     * 通过interface的class查找类
     *
     * @param packageName 包名
     * @param clazz       接口
     * @return 类
     */
    public static Set<Class<?>> findClazz(String packageName, Class<?> clazz) {
        // Scans the package first and then keeps only subtypes, so the result holds classes from
        // that package and its subpackages.
        return findClazz(readClazzByPkg(packageName), clazz);
    }

    /**
     * 通过接口获得所有的实现类
     *
     * @param clazzSet 类集合
     * @param clazz    接口
     * @return 得到的类集合。
     */
    public static Set<Class<?>> findClazz(Set<Class<?>> clazzSet, Class<?> clazz) {
        // LinkedHashSet keeps the scan order and drops duplicates. isAssignableFrom accepts
        // implementing classes, subclasses and subinterfaces alike, and the equals test excludes
        // the type itself, so findClazz(set, Runnable.class) never returns Runnable.
        Set<Class<?>> classes = new LinkedHashSet<>();
        try {
            for (Class<?> cls : clazzSet) {
                if (clazz.isAssignableFrom(cls) && !clazz.equals(cls)) {
                    classes.add(cls);
                }
            }
        } catch (Exception e) {
            log4j.error("ClazzU.findClazz() 异常", e);
        }
        return classes;
    }

    /**
     * 读取类
     *
     * @param pack 包名
     * @return 类
     */
    public static Set<Class<?>> readClazzByPkg(String pack) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        String packageName = pack;
        // Resource lookups use slash-separated paths, so "a.b" becomes "a/b"; several URLs may
        // come back when the package exists in more than one classpath root.
        String packageDirName = packageName.replace('.', '/');
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources(packageDirName);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                String protocol = url.getProtocol();
                if ("file".equals(protocol)) {
                    // The URL path is percent-encoded, so spaces and non-ASCII characters must be
                    // decoded as UTF-8 before the path is used as a file path.
                    String filePath = URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8);
                    // 如果是以/开头的 去掉
                    if (filePath.charAt(0) == '/' && File.separatorChar == '\\') {
                        filePath = filePath.substring(1);
                    }
                    // Recursion starts with the package name, and each subdirectory appends its
                    // own name to it.
                    loadClazzByFile(classes, filePath, packageName);
                }
                // 如果是jar包文件
                else if ("jar".equals(protocol)) {
                    // Opens the jar that holds the package; URLs with protocols other than file
                    // and jar are ignored.
                    JarURLConnection jarUrlConn = (JarURLConnection) url.openConnection();
                    JarFile jar = jarUrlConn.getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (name.charAt(0) == '/') {
                            name = name.substring(1);
                        }

                        // Every entry of the whole jar is walked; the prefix test requires the
                        // package directory followed by "/", so "a/bc" is not taken for "a/b".
                        if (packageDirName.isEmpty() || name.startsWith(packageDirName + "/")) {
                            String entryPkgName = packageName;
                            int idx = name.lastIndexOf('/');
                            if (idx != -1) {
                                // entryPkgName holds that entry's own package, so subpackages
                                // resolve correctly.
                                entryPkgName = name.substring(0, idx).replace('/', '.');
                            }
                            // idx != -1 skips classes at the jar root, which have no package
                            // directory.
                            if ((idx != -1) && name.endsWith(".class") && !entry.isDirectory()) {
                                try {
                                    // Example: entry "a/b/c/D.class" gives idx 5 and entryPkgName
                                    // "a.b.c" (5 characters), so the name runs from 6 to the
                                    // length minus 6, the length of ".class", which yields "D".
                                    String className = name.substring(entryPkgName.length() + 1, name.length() - 6);
                                    classes.add(forName(entryPkgName, className));
                                } catch (Exception e) {
                                    // A class that fails to load is logged, and the walk continues
                                    // with the next entry.
                                    log4j.error("ClazzU.readClazzByPkg() 异常", e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the whole scan, but the classes collected so far are still
            // returned.
            log4j.error("ClazzU.readClazzByPkg() 异常", e);
        }
        return classes;
    }

    /**
     * 循环迭代下去
     *
     * @param clazzSet 类的集合
     * @param pkgDir   包目录
     * @param pkgName  包名
     */
    public static void loadClazzByFile(Set<Class<?>> clazzSet, String pkgDir, String pkgName) {
        File dir = new File(pkgDir);
        // A missing path or a plain file yields nothing instead of an error.
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // 如果存在 就获取包下的所有文件 包括目录
        File[] dirfiles = dir.listFiles(CLASS_FILE_FILTER);
        // listFiles returns null when the directory cannot be read.
        if (dirfiles == null) {
            return;
        }
        for (File file : dirfiles) {
            if (file.isDirectory()) {
                // Subdirectory "c" under package "a.b" becomes package "a.b.c"; an empty starting
                // name gives ".c", which forName later cleans up.
                String pName = pkgName + "." + file.getName();
                loadClazzByFile(clazzSet, file.getAbsolutePath(), pName);
                continue;
            }
            try {
                // Drops the six characters of ".class"; because of the filter, only names with
                // that suffix reach this point.
                String className = file.getName().substring(0, file.getName().length() - 6);
                clazzSet.add(forName(pkgName, className));
            } catch (Exception e) {
                // The file name is printed and the error logged, then the loop moves on to the
                // next file.
                SsLog.print(file.getName());
                log4j.error("ClazzU.loadClazzByFile() 异常", e);
            }
        }
    }

    /**
     * 加载类
     *
     * @param packageName 包名
     * @param className   类名
     * @return 类
     * @throws ClassNotFoundException 异常未找到
     */
    private static Class<?> forName(String packageName, String className) throws ClassNotFoundException {
        // Blank segments are dropped, so "" and "Foo" join to ".Foo" and become "Foo", and "a..b"
        // becomes "a.b".
        String name = packageName + "." + className;
        name = Stream.of(name.split("\\.")).filter(StringUtils::isNotBlank).collect(Collectors.joining("."));
        // ClassLoader.loadClass loads without initializing, so static initializers of scanned
        // classes are not run here.
        return Thread.currentThread().getContextClassLoader().loadClass(name);
    }

    /**
     * 按Class读取属性
     *
     * @param c 类
     * @return 属性
     */
    public static Field[] rdAtrArrByClazz(Class<?> c) {
        // Includes fields of every visibility and static fields. The class's own fields come
        // first, then those of the superclass chain, so for B extends A the array holds B's fields
        // followed by A's.
        Field[] fields = c.getDeclaredFields();// 得到子类自身声明的字段
        Field[] result = fields;
        Class<?> superClass = c.getSuperclass();

        // The recursion ends once getSuperclass returns null, as it does for Object, interfaces
        // and primitive types.
        if (superClass != null) {// 如果父类不为空得到父类中声明的字段
            Field[] superFields = rdAtrArrByClazz(superClass);// 获取父类字段；兼容多级继承
            result = new Field[fields.length + superFields.length];
            System.arraycopy(fields, 0, result, 0, fields.length);
            System.arraycopy(superFields, 0, result, fields.length, superFields.length);
        }

        return result;
    }

    /**
     * 判断类是否存在
     */
    public static boolean hasClazz(String classPath) {
        try {
            // Class.forName uses this class's loader and initializes the class. Only
            // ClassNotFoundException is turned into false, so errors such as a failing static
            // initializer propagate.
            Class.forName(classPath);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String rdClazzNameByImpName(String className) {
        // Takes the part after the last dot: "a.b.C" gives "C", and a name with no dot comes back
        // whole.
        String[] names = className.split("\\.");
        return names[names.length - 1];
    }

}
