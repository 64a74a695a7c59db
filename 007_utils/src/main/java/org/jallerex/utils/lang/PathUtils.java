/*
 * Splits and rebuilds file paths held as Strings or Files, accepting both '/' and '\' as
 * separators: short names, directories, extensions, changed extensions, backup and non-colliding
 * names, relative paths and alias paths. getRelativePath strips the leading directories two paths
 * share, using getFirstDir and skipFirstDir, then adds one "../" for each segment left in the
 * source.
 */
package org.jallerex.utils.lang;

import java.io.File;

public class PathUtils {
  public static String getShortName(File file, boolean keepLastExtension) {
    return file!=null ? getShortName(file.getPath(), keepLastExtension) : null;
  }

  public static String getShortName(File file) {
    return file!=null ? getShortName(file, false) : null;
  }

  public static String getShortName(String path) {
    return getShortName(path, true);
  }
  
  /**
   * Backslashes become slashes and one trailing slash is dropped, so "C:\\dir\\file.tar.gz" gives
   * "file.tar.gz", or "file.tar" without the last extension, and "a/b/" gives "b".
   */
  public static String getShortName(String path, boolean keepLastExtension) {
    if ( path==null )
      return null;
    String result = path.replaceAll("\\\\", "/");
    if ( result.endsWith("/") )
      result = result.substring(0, result.length()-1);
    int x = result.lastIndexOf('/');
    if ( x!=-1 )
      result = result.substring(x+1);
    if ( !keepLastExtension ) {
      x = result.lastIndexOf('.');
      if ( x!=-1 )
        result = result.substring(0, x);
    }
    return result;
  }

  /**
   * Inserts ".bak" before the extension and numbers from the second try on: "report.txt" gives
   * "report.bak.txt", then "report.bak2.txt"; the loop runs until a name is not an existing file.
   */
  public static File getBackupName(File file) {
    String ext = getExtension(file);
    File noExt = changeExtension(file, null);
    for (int i = 1; ; i++) {
      File bak = new File(noExt+".bak"+(i>1 ? String.valueOf(i) : "")+(ext!=null ? ("."+ext) : ""));
      if (!bak.isFile())
        return bak;
    }
  }
  
  /**
   * Keeps the last directory with the name: "a/b/c.txt" gives "b/c.txt", and a bare name is
   * returned unchanged.
   */
  public static String getLastDirName(String path) {
    String shortName = PathUtils.getShortName(path, true);
    String dir = getDir(path);
    return dir!=null ? PathUtils.getShortName(dir, true)+"/"+shortName : shortName;
    
  }
  
  public static String getLastDir(String path) {
    String dir = getDir(path);
    return dir!=null ? PathUtils.getShortName(dir) : null;
  }

  public static String getDir(String path) {
    if ( path==null )
      return null;
    // Takes whichever separator occurs last, so mixed paths like "a/b\\c" split at the backslash.
    int x = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    if ( x==-1 )
      return null;
    return path.substring(0, x);
  }
  
  public static File getParent(File file) {
    return file.getAbsoluteFile().getParentFile();
  }
  
  /**
   * Returns the text before the first separator of either kind; a leading separator gives an empty
   * string, which getRelativePath relies on for absolute paths.
   */
  public static String getFirstDir(String path) {
    int x1 = path.indexOf('/');
    int x2 = path.indexOf('\\');
    if ( x1==-1 && x2==-1 )
      return null;
    if ( x1==-1 )
      return path.substring(0, x2);
    if ( x2==-1 )
      return path.substring(0, x1);
    return path.substring(0, Math.min(x1, x2));
  }
  
  public static String skipFirstDir(String path) {
    int x1 = path.indexOf('/');
    int x2 = path.indexOf('\\');
    if ( x1==-1 && x2==-1 )
      return null;
    if ( x1==-1 )
      return path.substring(x2+1);
    if ( x2==-1 )
      return path.substring(x1+1);
    return path.substring(Math.min(x1, x2)+1);
  }
  
  /**
   * A dot counts only after the last separator, so "dir.v1/file" has no extension; the File
   * overload looks only at the name.
   */
  public static String getExtension(String path) {
    int x = path.lastIndexOf('.');
    return x > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path.substring(x+1) : null;
  }

  public static String getExtension(File path) {
    String pathStr = path.getName();
    int x = pathStr.lastIndexOf('.');
    return x!=-1 ? pathStr.substring(x+1) : null;
  }
  
  /**
   * Takes everything after the first dot of the last segment: "a/b.tar.gz" gives "tar.gz". The
   * index is found in the normalized copy and applied to the original, which has the same length.
   */
  public static String getLongExtension(String path, String defaultExt) {
    String result = path.replaceAll("\\\\", "/");
    int x = result.lastIndexOf('/');
    if ( x==-1 )
      x = 0;
    x = path.indexOf('.', x);
    return x!=-1 ? path.substring(x+1) : defaultExt;
  }

  public static String getLongExtension(String path) {
    return getLongExtension(path, null);
  }

  public static String changeExtension(String fileName, String newExtension) {
    if ( fileName==null )
      return null;
    int x = fileName.lastIndexOf('.');
    // A dot inside a directory name is ignored, so "dir.x/file" with "txt" becomes
    // "dir.x/file.txt"; a null extension strips the existing one.
    if ( x < Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) )
      x = -1;
    return (x==-1 ? fileName : fileName.substring(0, x))+(newExtension!=null ? ("."+newExtension) : "");
  }

  public static File removeExtension(File file) {
    return changeExtension(file, null);
  }

  public static String removeExtension(String file) {
    return changeExtension(file, null);
  }

  public static File changeExtension(File file, String newExtension) {
    if ( file==null )
      return null;
    String path = file.getPath();
    int x = path.lastIndexOf('.');
    // The dot counts only when it lies within the name part, which starts at path length minus
    // name length.
    if ( x < path.length()-file.getName().length() )
      x = -1;
    return new File((x==-1 ? path : path.substring(0, x))+(newExtension!=null ? ("."+newExtension) : ""));
  }

  public static String getRelativePath(File file) {
    if ( file==null )
      return null;
    file = consolidatePath(file);
    // The working directory's absolute path, with its trailing separator and dot removed, serves
    // as the source directory.
    return getRelativePath(StringUtils.removeTail(new File(".").getAbsolutePath(), File.separator+"."), file.getAbsolutePath());
  }

  public static File consolidatePath(File file) {
    while ( file.getPath().startsWith("."+File.separator) )
      file = new File(file.getPath().substring(("."+File.separator).length()));
    return file;
  }
  
  public static String getRelativePath(File sourceFile, File destFile) {
    return getRelativePath(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
  }
  
  /**
   * Traced: "/a/b" to "/a/c/d" drops the shared empty first segment and "a", leaving "b" and
   * "c/d"; one source segment remains, giving "../c/d". If the source is just the destination's
   * first directory, as "a" to "a/x", the result is "x".
   */
  public static String getRelativePath(String sourcePath, String destPath) {
    if ( sourcePath.equals(destPath) )
      return "";
    while ( true ) {
      String d1 = getFirstDir(sourcePath);
      String d2 = getFirstDir(destPath);
      if ( d1==null && d2==null )
        break;
      if ( d1==null && sourcePath.equals(d2) )
        return skipFirstDir(destPath);
      if ( d1!=null && d1.equals(d2) ) {
        sourcePath = skipFirstDir(sourcePath);
        destPath = skipFirstDir(destPath);
        continue;
      }
      break;
    }
    final String[] tokens = sourcePath.split("\\\\|/");
    return StringUtils.createString("../", tokens.length)+destPath;
  }

  /** Creates a file path using hex representaion of hash code of target file path. */
  public static File createFileAlias(File dir, File target) {
    // Math.abs turns the hash into a non-negative number before formatting as 8 hex digits.
    return new File(dir+"/"+HexEncoder.toHex(Math.abs(target.getAbsolutePath().hashCode()), 8)+"/"+target.getName());
  }

  /**
   * Adds "~1", "~2" and so on before the extension until the name is free: "out.txt" gives
   * "out~1.txt".
   */
  public static File getNonexistentFile(File pattern) {
    if ( !pattern.exists() )
      return pattern;

    String ext = getExtension(pattern);
    File base = removeExtension(pattern);

    for (int i = 1; ; i++) {
      String name = base+"~"+i;
      if ( ext!=null )
        name += "."+ext;
      File f = new File(name);
      if ( !f.exists() )
        return f;
    }
  }

}
