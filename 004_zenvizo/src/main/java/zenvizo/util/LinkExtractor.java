/*
 * Contract for listing the files that a given file refers to.
 */
package zenvizo.util;

import java.io.File;

public interface LinkExtractor
{
   public String[] getLinkedFiles(File f);
}
