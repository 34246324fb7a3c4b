/*
 * Captures logcat output into a file on external storage, using a background thread. getInstance
 * lazily builds one shared writer, and its constructor fixes the directory and a per-instance file
 * name, so every write from that instance goes to the same file. startLogging does nothing unless
 * the static loggingEnabled flag is already true. When it does run, it clears the log buffer,
 * appends a device header taken from App, then streams logcat lines into the file until the stream
 * ends.
 */
package app.util;

import android.os.Environment;

import com.welrerio.wifi.Common.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileWriter {
    public LogFileWriter(){
        // The directory is created before any write, but ensureDirectory's result is ignored, so a
        // failed mkdirs only shows up later as an exception inside the logging thread.
        logDir=Environment.getExternalStorageDirectory().getPath()+"/Magic Home Debug/";
        ensureDirectory(logDir);
        // The name is fixed once per instance, so repeated startLogging calls on the singleton
        // append to the same file.
        logFileName="log-" +dateFormat.format(new Date())+ ".log";
    }

    String logDir;
    String logFileName;
    Thread logThread;
    SimpleDateFormat dateFormat=new SimpleDateFormat ("");
    Process logcatProcess=null;

    /**
     * Guards the lazy creation in getInstance, so concurrent first calls build only one instance.
     */
    static Object lock=new Object();
    static  LogFileWriter instance;
    public static LogFileWriter getInstance(){
        synchronized (lock){
            if (instance==null){
                instance=new LogFileWriter();
            }
        }
        return instance;
    }

    private static boolean ensureDirectory(String pathName){
        File dir=new File(pathName);
        if(!dir.exists()){
            if (dir.mkdirs()){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Static switch checked only at the start of startLogging; nothing in this class sets it.
     */
    static boolean loggingEnabled=false;

    public void startLogging(){
        if (!loggingEnabled){
            return;
        }
        logThread=new Thread(new Runnable() {
            @Override
            public void run(){
                try{
                    // Clearing logcat first keeps entries from before this call out of the file; a
                    // failure here is ignored and capture still proceeds.
                    Runtime.getRuntime().exec("logcat -c");
                }catch(Exception ex){
                }
                try{
                    String line;
                    App app=App.getInstance();
                    File outfile=new File(logDir,logFileName);
                    FileOutputStream fileOutputStream= null;
                    fileOutputStream = new FileOutputStream(outfile,true);
                    fileOutputStream.write(("" + app.osVersion + "\r\n").getBytes());
                    fileOutputStream.write(("phoneMODEL:" + app.model + "\r\n").getBytes());
                    fileOutputStream.write(("AppVerName:" + app.versionName + "\r\n").getBytes());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    String[] cmd={"logcat","","time","","Welrerio"};
                    // The process is kept in a field so it can be reached from outside the thread;
                    // readLine returns null only once this process's output ends.
                    logcatProcess=Runtime.getRuntime().exec(cmd);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        File file=new File(logDir,logFileName);
                        // The file is reopened in append mode for each line and closed again, so
                        // every line is on disk as soon as it is read.
                        fileOutputStream = new FileOutputStream(file,true);
                        fileOutputStream.write((line + "\r\n").getBytes());
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    File file=new File(logDir,logFileName);
                    fileOutputStream = new FileOutputStream(file,true);
                    // This marker is written only when the logcat stream ends without an
                    // exception; any exception skips it and just prints a stack trace.
                    fileOutputStream.write("Log Stop\r\n".getBytes());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        logThread.start();
    }

}
