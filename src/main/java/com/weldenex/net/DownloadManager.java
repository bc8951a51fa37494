/*
 * Downloads files over HTTP into a directory on external storage, with one AsyncTask per URL, and
 * reports progress and outcome through DownloadListener. The singleton keeps running tasks in a
 * list. start skips a URL a running task has already reached, cancel flags the matching task, and
 * each task removes itself when its download ends. A task follows redirects by hand and writes to
 * a .temp file. It renames that file over the target only after the whole body is read.
 */
package com.weldenex.net;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadManager {

    /**
     * Default target directory when start gets a null dir.
     */
    public static final String  downloadDir    = Environment.getExternalStorageDirectory() + File.separator + "whds" + File.separator + "download";

    /**
     * Guarded by this manager's lock, because start and cancel run on the caller's thread and
     * removeTask runs on each task's background thread.
     */
    private LinkedList<DownloadTask> tasks;
    private DownloadManager(){
        tasks = new LinkedList<>();
    }
    private static final class DownloadManagerHolder{
        private static final DownloadManager INSTANCE = new DownloadManager();
    }
    public static DownloadManager getInstance(){
        return DownloadManagerHolder.INSTANCE;
    }
    /**
     * 下载 url地址， dir 地址，file文件名 DownloadListener 回调
     * @param url    网络文件路径
     * @param dir    文件存放路径 如果为null，则使用downloadDir
     * @param file   保存文件名 ，如果为null，则获取url中的文件名
     */
    public synchronized void start(String url,String dir,String file,DownloadListener listener){
        // A task is found only through URLs it has already connected to. A second start for the
        // same URL before the first task connects therefore starts another task.
        if(findTask(url) == null){
            DownloadTask task = new DownloadTask(url,dir,file,listener);
            tasks.add(task);
            task.execute(url);
        }
    }

    /**
     * 取消一个下载
     */
    public synchronized void cancel(String url){
        DownloadTask task = findTask(url);
        if(task != null){
            // Only sets a flag. The task stops at its next read and reports through onDirError.
            task.cancel();
        }
    }

    public synchronized void removeTask(DownloadTask task){
        tasks.remove(task);
    }


    /**
     * Compares the trimmed URL with each task's visited URLs, redirect targets included, and
     * returns the first match or null.
     */
    private DownloadTask findTask(String url){
        DownloadTask task =null ;
        if(url != null){

            for(int i=0 ;i<tasks.size() ;i++){
                DownloadTask tempTask = tasks.get(i);
                if(tempTask.isVisited(url.trim())){
                    task = tempTask;
                    break;
                }
            }

        }
        return task;
    }


    private final class DownloadTask extends AsyncTask<String,Integer,String> {
        private String url;
        private String saveDir;
        private String fileName;
        private DownloadListener listener;
        /**
         * Set before every return from download. notifyResult reads it to pick the callback, and
         * the cancel path uses statusDirError.
         */
        private int status;
        private final int statusDone=1;
        private final int statusError=2;
        private final int statusDirError=3;
        private boolean cancelled = false;
        private int downloadedBytes;
        private List<String> visitedUrls;

        public DownloadTask(String url,String saveDir,String fileName,DownloadListener listener){
            this.url = url==null ? null :   url.trim();
            // A trailing separator is appended because the success result is built as saveDir +
            // fileName.
            this.saveDir = (saveDir == null ? downloadDir : saveDir)+File.separator ;
            if(fileName == null && this.url !=null && this.url.lastIndexOf("/")>=0 && this.url.lastIndexOf("/")+1 < this.url.length()){
                fileName =  this.url.substring(this.url.lastIndexOf("/")+1);
            }
            this.fileName = fileName;
            this.listener = listener;
            // Written by the download thread, read by findTask on the UI thread.
            visitedUrls = Collections.synchronizedList(new LinkedList<String>());
        }
        protected String download(String ... params){
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            InputStream input = null;
            HttpURLConnection conn = null;
            FileOutputStream output = null;
            File temp=null;
            try {
                int contentLength ;
                // Follows Location headers by hand. Each URL that connects is recorded, so
                // findTask also matches redirect targets. The loop ends when Location is absent,
                // blank or equal to the current URL; a Location visited before ends it as an error.
                while(true){
                    try {
                        URL u = new URL(this.url);
                        conn = (HttpURLConnection) u.openConnection();
                        conn.setDoInput(true);
                        conn.setConnectTimeout(5000);//5秒连接超时
                        conn.setReadTimeout(30000);//30秒读取超时
                        conn.connect();
                        visitedUrls.add(url);
                        String redirect = conn.getHeaderField("Location");
                        // Example: A answers with Location B, so B is fetched and recorded. If B
                        // then points back to A, A is already in visitedUrls and the download ends
                        // with the loop message.
                        if(redirect !=null && !"".equals(redirect.trim()) && !redirect.trim().equals(this.url)){
                            conn.disconnect();
                            if(visitedUrls.contains(redirect.trim())){//重定向循环
                                status = statusError;
                                return "重定向循环";
                            }
                            this.url = redirect.trim();
                            continue;
                        }
                        // getContentLength returns -1 when the server sends no length. The space
                        // check below then passes, and progress totals are -1.
                        contentLength = conn.getContentLength();
                        input = conn.getInputStream();
                        break;
                    }catch (SocketTimeoutException e){
                        status = statusError;
                        return "网络连接超时";
                    }catch(SocketException | UnknownHostException e){
                        status = statusError;
                        return  "网络故障";
                    }catch (Exception e){
                        status = statusError;
                        return e.getMessage();
                    }
                }
                File dir = new File(saveDir);
                File f = new File(dir,fileName);
                if(!dir.exists()){
                    dir.mkdirs();
                }
                // Checked again because mkdirs reports failure by return value, not by throwing.
                if(!dir.exists()){
                    status = statusDirError;
                    return "下载路径创建失败:"+saveDir;
                }
                // Compares free space with the announced length only. The data goes to name.temp,
                // so a partial download never replaces an existing file.
                if(dir.getUsableSpace()>contentLength){
                    temp = new File(dir,fileName+".temp");
                    output = new FileOutputStream(temp);
                }else{
                    status = statusError;
                    return "存储空间不足";
                }

                byte[] buffer = new byte[1024];
                int byteRead=0;
                while((byteRead=input.read(buffer)) != -1) {
                    // Checked only after each read returns, so a cancel can wait on a read that
                    // blocks up to the 30-second read timeout.
                    if(cancelled){//如果取消
                        conn.disconnect();
                        status = statusDirError;
                        return url+"已取消下载";
                    }
                    downloadedBytes += byteRead;
                    output.write(buffer, 0, byteRead);
                    // Reaches the listener on the UI thread through onProgressUpdate as (total,
                    // downloaded).
                    publishProgress(contentLength, downloadedBytes);
                }
                conn.disconnect();
                // An existing file of the same name is deleted first so the rename can take its
                // place.
                if(f.exists()) f.delete();
                temp.renameTo(f);//重命名
                status = statusDone;
                return saveDir+fileName;
            }catch (SocketTimeoutException e){
                status = statusError;
                return "网络连接超时";
            }catch(SocketException | UnknownHostException e){
                status = statusError;
                return  "网络故障";
            }catch (Exception e){
                status = statusError;
                return e.getMessage();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // After a successful rename the temp file no longer exists. After any failure or
                // cancel, the partial file is deleted here.
                if(temp != null && temp.exists()){
                    temp.delete();//删除临时文件
                }
                // Runs on every exit path, errors included, so the same URL can be started again
                // afterwards.
                removeTask(this);//下载完毕，或下载出错，都移除task
            }
        }

        /**
         * 更新ui
         */

        protected void updateProgress( Integer... values){
            if(listener != null){
                listener.onProgress(values[0],values[1]);
            }
        }

        /**
         * Runs on the UI thread through onPostExecute. Done maps to onSuccess with the saved path,
         * error to onError, and dir error to onDirError, which covers both storage failures and
         * cancels.
         */
        protected void notifyResult(String s){
            if(listener !=null){
                switch (status){
                    case statusDone:
                        listener.onSuccess(s);
                        break;
                    case statusError:
                        listener.onError(s);
                        break;
                    case statusDirError:
                        listener.onDirError(s);
                        break;
                }
            }
        }
        @Override
        protected String doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(String s) {
            notifyResult(s);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }



        public void setListener(DownloadListener listener){
            this.listener = listener;
        }
        public void cancel(){
            cancelled = true;
        }

        /**
         * 该下载task是否已访问过一个url
         */
        private boolean isVisited(String url){
            return url==null ? false : visitedUrls.contains(url.trim());
        }




    }
    /**
     * Every callback is invoked from onProgressUpdate or onPostExecute, so all of them run on the
     * UI thread.
     */
    public interface DownloadListener{
        /**
         * 下载完毕
         * @param savedPath   文件地址
         */
        void onSuccess(String savedPath);

        /**
         * 下载失败回调
         */
        void onError(String errorMessage);

        /**
         * 进度更新
         * @param total    总量
         * @param downloaded 已下载
         */
        void onProgress(int total,int downloaded);

        /**
         * 存储目录错误或下载已取消
         */
        void onDirError(String errorMessage);
    }

}
