/*
 * Uploads a list of local files and folders to the device's upload path on a background thread.
 * doInBackground hands each item to copyMobile2Nimbus. That method mirrors folders remotely
 * through NimbusAPI.createFolder and sends each file by one of two HTTP paths chosen by size. Each
 * upload overwrites strMessage, which onPostExecute shows once the whole list is done.
 */
package com.valtalix.scotti.filemanager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.upload.UploadMultiPartEntity;
import com.valtalix.scotti.util.StringUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UploadCameraPhotoAsyncTask extends AsyncTask<Void, Integer, Void> {
    
    private static final String TAG = UploadCameraPhotoAsyncTask.class.getSimpleName();
    /**
     * Written only by uploadFiles, as the length of the multipart entity it builds.
     */
    protected long uploadTotalSize = 0;

    private Context mContext;
    private ArrayList<CopyItem> mUploadList;
    
    /**
     * Stays empty when nothing was uploaded, for example with an empty list, so the final toast is
     * then blank.
     */
    private String strMessage="";
    
    public UploadCameraPhotoAsyncTask(Context context, ArrayList<CopyItem> uploadList){
        
        this.mContext = context;
        this.mUploadList = uploadList;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
    
    @Override
    protected Void doInBackground(Void... items) {
        
        // Cancellation is checked only between top-level items; a folder being recursed is
        // finished before the check runs again.
        for(int i = 0; i < mUploadList.size() && ! isCancelled(); i++){
            copyMobile2Nimbus(mUploadList.get(i), FileManager.getUploadPath());
        }        
        
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        
        super.onPostExecute(result);

        // The toast shows the result of the last file sent.
        Toast.makeText(mContext, strMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCancelled() {

        super.onCancelled();
    }

    /**
     * Requests cancellation with thread interruption, then runs onCancelled directly on the
     * calling thread.
     */
    protected void cancel() {
        cancel(true);
        onCancelled();
    }    
    
    @SuppressWarnings("unused")
    private void copyMobile2Nimbus(CopyItem item, String target) {
        
        File sFile = new File(item.getFilePath());
        
        //取得資料夾
        if (item.isDIR()) {
            
            // The folder result is ignored, so the children are still uploaded if creation fails.
            if (NimbusAPI.createFolder(mContext, target+File.separator+sFile.getName())){
            }
            
            String[] sChildren = sFile.list();
            for (int i = 0; i < sChildren.length; i++) {
                File subsFile = new File(sFile.getAbsolutePath()+File.separator+sChildren[i]);
                if (subsFile.isDirectory()) { // 是目錄
                    CopyItem subItem = new CopyItem(true, false, subsFile.getAbsolutePath());
                    copyMobile2Nimbus(subItem, target+File.separator+sFile.getName());
                }
                else {
                    if(new File(sFile.getAbsolutePath()+File.separator+sChildren[i]).length() > 10000000) {
                        uploadFiles(sFile.getAbsolutePath()+File.separator+sChildren[i], target+File.separator+sFile.getName());
                    } else {
                        uploadFile(sFile.getAbsolutePath()+File.separator+sChildren[i], target+File.separator+sFile.getName());
                    }
                }
            }
        }
        else {
            if(sFile.length() > 10000000) {
                uploadFiles(item.getFilePath(), target);
            } else {
                uploadFile(item.getFilePath(), target);
            }
        }
    }    
    
    //上傳檔案
    private boolean uploadFiles(String source, String target) {
        
        HttpClient http_Client = null;
        boolean successFlag = false;
        File sFile = new File(source);
        
        try {
            
            HttpParams http_Params = new BasicHttpParams();
            
            http_Params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(http_Params, 20000);
            HttpConnectionParams.setSoTimeout(http_Params, 20000);
            
            http_Client = new DefaultHttpClient(http_Params);
            HttpPost http_Post = new HttpPost(NimbusAPI.getNimbusApiUrl()+"/upload?rn&dest="+StringUtil.urlEncode(target));
            
            // The listener discards transferred byte counts, so this path publishes no progress.
            UploadMultiPartEntity entity = new UploadMultiPartEntity(
                new UploadMultiPartEntity.ProgressListener() {
                    @Override
                    public void getTransferred(long num) {
                    }
                }
            );
            FileBody _File_Body = new FileBody(sFile, sFile.getName(), "application/octet-stream", "UTF-8");
            entity.addPart("file", _File_Body);
            uploadTotalSize = entity.getContentLength();
            
            http_Post.setEntity(entity);
            http_Post.addHeader("Accept-Charset", "UTF-8");
            http_Post.addHeader("Nimbus-Api-Version", "1.0");
            http_Post.addHeader("Upload-Time", Dimension.getNowUploadTimeFormat());
            
            HttpResponse http_Response = http_Client.execute(http_Post);
            
            switch (http_Response.getStatusLine().getStatusCode()) {
                case 200: //Connect ok
                    
                    successFlag = true;
                    break;

                case 401: // Unauthorized
                    Log.i(TAG, "return code : 401");
                    break;

                default:
                    Log.i(TAG, "return code : "+http_Response.getStatusLine().getStatusCode());
            }
            
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // Runs after both success and failure, because every exception is caught above, so the
        // connection manager is always released once created.
        if (http_Client != null) {
            http_Client.getConnectionManager().shutdown();
        }
        
        if (successFlag) {
            String strTable = mContext.getString(R.string.upload_file_successful);
            strMessage = String.format(strTable, sFile.getName());
        } else {
            String strTable = mContext.getString(R.string.upload_file_fail);
            strMessage = String.format(strTable, sFile.getName());
        }
        return successFlag;
    }    
    
    //上傳檔案
    private boolean uploadFile(String source, String target) {
    
        Log.i("VCard Upload", "Source : " + source+"\nTarget : " + target);
        
        boolean successFlag = false;
        
        File sFile = new File(source);

        String urlServer = NimbusAPI.getNimbusApiUrl()+"/upload?rn&dest="+StringUtil.urlEncode(target);
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "Boundary+0xAbCdEfGbOuNdArY";
        int serverResponseCode = 0;
        
        int bytesRead, bytesAvailable, bufferSize;
        int maxBufferSize = 1024;

        FileInputStream fileInputStream = null;
        DataOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            fileInputStream = new FileInputStream(sFile);

            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The file name is encoded as UTF-8 bytes because writeBytes keeps only the low byte
            // of each char, which would garble non-ASCII names.
            outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + sFile.getName() +"\""+ lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes("Content-Type: application/binary"+ lineEnd);
            outputStream.writeBytes(lineEnd);
            
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            
            long lNowSize = bytesRead;
            long lTotalSize = sFile.length();
            
            // The loop ends when read returns 0 or -1; once available drops to 0, bufferSize is 0
            // and read returns 0. An empty file never enters the loop.
            while (bytesRead > 0) {
                try {
                    try {
                        outputStream.write(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    lNowSize += bufferSize;
                    // lNowSize counts the first chunk before any write, then adds the next chunk's
                    // size. For a 2500-byte file: 2048 gives 81, 2500 gives 100, then a final
                    // 0-byte round stays at 100.
                    int percent = (int) ((lNowSize * 100) / lTotalSize);
                    
                    // onProgressUpdate does nothing beyond the superclass, so these values are not
                    // shown anywhere.
                    publishProgress(percent);
                    Log.i(TAG, "Upload % : "+ percent + "\nNowSize : "+ lNowSize +"\nTotalSize : "+ lTotalSize);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the response code completes the request; only 200 marks success.
            serverResponseCode = connection.getResponseCode();
            switch (serverResponseCode) {
                case 200: //Connect ok
                    
                    successFlag = true;
                    break;

                case 401: // Unauthorized
                    Log.i(TAG, "return code : 401");
                    break;

                default:
                    Log.i(TAG, "return code : "+serverResponseCode);
            }
            
            // Streams are closed only after the response code has been read. If an exception is
            // thrown earlier, the finally block closes them and false is returned.
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
            
           
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if (fileInputStream != null) fileInputStream.close(); } catch (Exception e) { }
            try { if (outputStream != null) outputStream.close(); } catch (Exception e) { }
            if (connection != null) connection.disconnect();
        }
        
        // Runs on every path, so strMessage always reflects this file's outcome.
        strMessage = String.format(mContext.getString(successFlag ? R.string.upload_file_successful : R.string.upload_file_fail), sFile.getName());
        return successFlag;
    }    
}
