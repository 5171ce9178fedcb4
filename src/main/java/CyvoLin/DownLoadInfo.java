/*
 * Mutable progress record for one download, shared by its threads and the view.
 */
package CyvoLin;

public class DownLoadInfo {  
    String url = ""; 
    String folder = ""; 
    String fileName = ""; 
    String message = "";
    int totalSize = 0;
    int downloaded = 0;
    boolean resumable = false;
    boolean finished = false;
}
