package com.valtalix.scotti.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.data.DataListProvider;
import com.valtalix.scotti.discovery.DiscoveryUtil;
import com.valtalix.scotti.files.Files;
import com.valtalix.scotti.global.GlobalVariable;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.provider.ProviderQueryData;
import com.valtalix.scotti.search.SearchView;
import com.valtalix.scotti.upload.UploadMultiPartEntity;
import com.valtalix.scotti.util.MediaScannerUtil;
import com.valtalix.scotti.util.StringUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class CopyAsyncTask extends AsyncTask<Void, Integer, Void>
{
    private static final String TAG = CopyAsyncTask.class.getSimpleName();
    /**
     * This field is static, so it is shared by every instance. The background copy methods write
     * it and onProgressUpdate reads it on the UI thread.
     */
    private static String nowCopyName = "";

    private Dialog mDialogPaste;
    private Dialog mDialogProgress;
    private ProgressBar progressBar; // 복사할 파일의 전체 진행상황을 나타냄
    private ProgressBar progressFile; // 복사할 파일의 진행상황을 나타냄
    private TextView txtFileName; // 복사할 파일 전체 이름을 표시함
    private ProgressBar progressTotalFile; // 복사할 파일의 복사횟수 진행상황을 나타냄
    private TextView txtTotalFile; // 복사할 파일의 복사횟수 표시함

    protected long uploadTotalSize = 0;
    private int nowCopyIndex = 0; // 현재 복사 중인 파일의 순번
    private int totalCount = 0; // 전체 복사할 파일의 개수
    private int copyCount = 0; // 전체 복사한 파일의 개수

    private HttpClient http_Client = null;

    private String mTargetFile = ""; // 목적지경로
    private boolean mTargetFileIsFolder = false; // 복사할 파일이 폴더 단위인지 여부
    private Handler handler_DeleteTargetFile = new Handler();

    private Context mContext;
    private ArrayList<CopyItem> mCopyList;

    private DataListProvider mDataListProvider = null;
    private ProviderQueryData<MusicItem> mMusicCopyQuery = null;
    private int mQuerySourceType = 0;
    
    private boolean isNimbusCopyToNimbus = false;

    private boolean isFreeSpaceFull = false; // To check storage free space is full

    private LocalyticsSession localyticsSession;
    private long startTime = 0; // To get the start time of process
    private long totalTransferSize = 0; // To get total transfer size of files

    public CopyAsyncTask(Context context, int SourceType, ProviderQueryData<MusicItem> MusicCopyQuery)
    {
        mContext = context;
        mMusicCopyQuery = MusicCopyQuery;
        mDataListProvider = ((GlobalVariable)mContext.getApplicationContext()).mDataProvider;
        mQuerySourceType = SourceType;
        mCopyList = null;

        totalCount = FileManager.getTotalCopyCount();

        createUIInterface();
        createProgressLayout();
    }

    public CopyAsyncTask(Context context, ArrayList<CopyItem> copyList)
    {
        mContext = context;
        mMusicCopyQuery = null;
        mDataListProvider = null;
        mQuerySourceType = 0;
        mCopyList = copyList;

        totalCount = FileManager.getTotalCopyCount();

        createUIInterface();
        createProgressLayout();
    }

    /**
     * Provider mode takes priority when both the provider and the query are set. In that mode the
     * item is built as a non-Nimbus file, and its second flag is true only for source type 0. In
     * list mode a position past the end returns null, and doInBackground skips null items.
     */
    private CopyItem getCopyItem(int Position)
    {
        CopyItem outCopyItem = null;
        if (mDataListProvider != null && mMusicCopyQuery != null)
        {
            MusicItem mMusicItem = null;
            mMusicItem = mDataListProvider.GetMusicCopyCheckedData(mMusicCopyQuery, mQuerySourceType, Position, "1");
            if (mMusicItem != null)
            {
                // A new CopyItem is made on each call, so every call here runs a provider query.
                outCopyItem = new CopyItem(false, mQuerySourceType == 0 ? true : false, mMusicItem.getPath());
            }
        }
        else
        {
            if (mCopyList != null && mCopyList.size() > Position)
                outCopyItem = mCopyList.get(Position);
        }
        return outCopyItem;
    }

    private int getArraySize()
    {
        if (mDataListProvider != null && mMusicCopyQuery != null)
        {
            return mDataListProvider.GetMusicCopyCheckedItemTotalCount(mQuerySourceType, "1");
        }
        else if (mCopyList != null)
        {
            return mCopyList.size();
        }
        return 0;
    }

    private void createUIInterface()
    {
        mDialogPaste = new Dialog(mContext, R.style.dialog);
        mDialogPaste.setContentView(R.layout.paste_progress_dialog);

        ImageView imgTitle = (ImageView)mDialogPaste.findViewById(R.id.imgTitle); // 복사,업로드,다운로드 종류 이미지
        TextView txtTitle = (TextView)mDialogPaste.findViewById(R.id.txtTitle); // 복사,업로드,다운로드 종류 이름
        progressBar = (ProgressBar)mDialogPaste.findViewById(R.id.progressBar); // 복사,업로드 등의 전체 진행률
        progressFile = (ProgressBar)mDialogPaste.findViewById(R.id.progressFile); // 복사,업로드 중인 파일의 진행률
        txtFileName = (TextView)mDialogPaste.findViewById(R.id.txtFileName); // 복사,업로드 중인 파일 이름
        progressTotalFile = (ProgressBar)mDialogPaste.findViewById(R.id.progressTotalFile); // 복사,업로드 중인 파일의 개수
        txtTotalFile = (TextView)mDialogPaste.findViewById(R.id.txtTotalFile); // 복사,업로드 중인 총 파일 수

        imgTitle.setImageResource(R.drawable.sandisk_copy);
        txtTitle.setText(R.string.upload_dialog_title_copying);

        // A cancelable dialog means the back key goes through the cancel listener and stops the
        // whole task.
        mDialogPaste.setCancelable(true);
        mDialogPaste.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancel();
            }
        });
    }

    private void createProgressLayout()
    {
        mDialogProgress = new Dialog(mContext, R.style.dialog);
        mDialogProgress.setContentView(R.layout.progress_dialog);
        // This dialog cannot be cancelled. It is shown only while the cancel cleanup runs.
        mDialogProgress.setCancelable(false);

        // LOCALYTICS ---------------------
        // Instantiate LocalyticsSession object
        localyticsSession = new LocalyticsSession(mContext.getApplicationContext());
        localyticsSession.open(LocalyticsConstants.getCustomDimension());
        localyticsSession.upload();

        // Get the start time of process
        startTime = System.currentTimeMillis();
        // Set the total transfer size of files
        totalTransferSize = 0;
    }

    public Dialog getDialog()
    {
        return mDialogPaste;
    }

    @Override
    protected void onPreExecute()
    {
        // Reset before any file is scanned in this run.
        MediaScannerUtil.nowScanCount = 0;
        // WakeLock 획득
        ((GlobalVariable)mContext.getApplicationContext()).acquireWakeLock(mContext);
        // Must run after createUIInterface(), because it writes to the views found there. The
        // Nimbus events it stops are started again in pasteComplete().
        initialize();

        mDialogPaste.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mDialogPaste.getWindow().setGravity(Gravity.CENTER);
        mDialogPaste.show();

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        nowCopyIndex = 0;
        copyCount = 0;
        // getArraySize() is evaluated again on every pass. In provider mode that means a fresh
        // count query for each item.
        for (int i = 0; i < getArraySize(); i++)
        {
            // A running discovery refresh turns into a cancel of this task. It is checked before
            // each item and again inside every copy loop, so a refresh stops the work part way
            // through a file.
            if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                cancel();
            if (isCancelled())
                break;

            CopyItem curCopyItem = getCopyItem(i);
            if (curCopyItem != null)
            {
                // Called for each item before getCopyCase() is read, with that item's Nimbus flag.
                FileManager.setCopy(curCopyItem.isNimbusFile());
                publishProgress(0);
                switch (FileManager.getCopyCase())
                {
                    case 0: // Mobile -> Mobile
                        if (FileManager.getIsCopyGallery())
                            copyGalleryMobile2Mobile(curCopyItem.getFilePath(), FileManager.getTargetPath());
                        else
                            copyMobile2Mobile(curCopyItem.getFilePath(), FileManager.getTargetPath());
                        break;
                    case 1: // Mobile -> Nimbus
                        if (FileManager.getIsCopyGallery())
                            copyGalleryMobile2Nimbus(curCopyItem, FileManager.getTargetPath());
                        else
                            copyMobile2Nimbus(curCopyItem, FileManager.getTargetPath());
                        break;
                    case 2: // Nimbus -> Mobile
                        if (FileManager.getIsCopyGallery())
                            copyGalleryNimbus2Mobile(curCopyItem, FileManager.getTargetPath());
                        else
                            copyNimbus2Mobile(curCopyItem, FileManager.getTargetPath());
                        break;
                    case 3: // Nimbus -> Nimbus
                        progressBar.post(() -> progressBar.setVisibility(View.VISIBLE));
                        isNimbusCopyToNimbus = true;
                        if (FileManager.getIsCopyGallery())
                            copyGalleryNimbus2Nimbus(curCopyItem, FileManager.getTargetPath());
                        else
                            copyNimbus2Nimbus(curCopyItem, FileManager.getTargetPath());
                        break;
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Runs on the UI thread. values[0] is a percentage for the current file, 0 at the start of
        // a file and 99 when it ends.
        progressFile.setProgress(values[0]);
        txtFileName.setText(nowCopyName);

        progressTotalFile.setProgress(nowCopyIndex);

        // Re-read on every update, so the count shown follows FileManager's current total. A
        // drive-to-drive copy keeps its count of items (see copyNimbus2Nimbus).
        if (!isNimbusCopyToNimbus)
            totalCount = FileManager.getTotalCopyCount();

        String strTotal = mContext.getString(R.string.upload_addto_total_count);
        txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_copying), (nowCopyIndex + 1), totalCount, mContext.getString(R.string.allfiles_files_l)));

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (mDialogPaste != null)
        {
            mDialogPaste.dismiss();
        }
        // A cancelled task reaches pasteComplete() through deleteTargetFile instead. This keeps it
        // from running twice.
        if (!isCancelled())
            pasteComplete();

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled()
    {
        // Any pending run is removed first, then the runnable is posted with no delay. The delete
        // of the last target and pasteComplete() then run once, on the handler's thread, after
        // onCancelled returns. mDialogProgress stays up until pasteComplete() dismisses it.
        handler_DeleteTargetFile.removeCallbacks(deleteTargetFile);
        handler_DeleteTargetFile.postDelayed(deleteTargetFile, 0);

        mDialogProgress.show();

        super.onCancelled();
    }

    /**
     * The dialog is dismissed first, then cancel(true) interrupts the background thread. The
     * back-key cancel listener and the refresh checks both come through here.
     */
    protected void cancel()
    {
        // 카테고리 변경 등의 다른 동작을 발생 시키는경우 종료 처리
        mDialogPaste.dismiss();
        cancel(true);
    }

    /**
     * Only mTargetFile is removed, which is the target of the item being processed when the task
     * was cancelled. Items already finished are kept. Add-to cases 0 and 2 delete locally, case 1
     * deletes on Nimbus, and any other case deletes nothing. pasteComplete() runs in every case.
     */
    private Runnable deleteTargetFile = new Runnable()
    {
        @Override
        public void run()
        {
            switch (mTargetFile.equals("") ? -1 : FileManager.getAddToCase())
            {
                case 0:
                case 2:
                    deleteLocalFile();
                    break;
                case 1:
                    deleteNimbusFile();
                    break;
                default:
                    break;
            }
            pasteComplete();
        }
    };

    private void deleteNimbusFile()
    {
        // Runs on its own thread because NimbusAPI calls go over the network. pasteComplete() does
        // not wait for this delete to finish.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mTargetFileIsFolder)
                {
                    // 폴더인 경우 첫 삭제에 성공하면 한 번 더 삭제 요청
                    if (!NimbusAPI.deleteFile(mContext, "true", mTargetFile))
                    {
                        Log.i(TAG, "Delete Folder : " + "\n Source : " + mTargetFile);
                    }
                    else
                    {
                        if (!NimbusAPI.deleteFile(mContext, "false", mTargetFile))
                        {
                            Log.i(TAG, "Delete Folder : " + "\n Source : " + mTargetFile);
                        }
                    }
                }
                else
                {
                    if (!NimbusAPI.deleteFile(mContext, "false", mTargetFile))
                    {
                        Log.i(TAG, "Delete Fail : " + "\n Source : " + mTargetFile);
                    }
                }
            }
        }).start();
    }

    private void deleteLocalFile()
    {
        File deletedFile = new File(mTargetFile);
        // The media scanner entry is removed as well, so a deleted partial file does not stay in
        // the media index.
        if (deletedFile.exists())
        {
            deletedFile.delete();
            MediaScannerUtil.RemoveFile(mContext, deletedFile);
        }
    }

    private void initialize()
    {
        progressFile.setProgress(0);
        if (getCopyItem(0) != null)
        {
            txtFileName.setText(FileManager.getFileNameFromPath(getCopyItem(0).getFilePath()));
        }
        progressTotalFile.setMax(FileManager.getTotalCopyCount());
        progressTotalFile.setProgress(0);

        String strTotal = mContext.getString(R.string.upload_addto_total_count);
        txtTotalFile.setText(String.format(strTotal, mContext.getString(R.string.upload_dialog_msg_copying), (nowCopyIndex + 1), FileManager.getTotalCopyCount(), mContext.getString(R.string.allfiles_files_l)));

        // 푸시메세지 이벤트를 종료(복사,업로드,다운로드시에는 푸시메세지를 정지) Pause Nimbus Push Event
        ((GlobalVariable)mContext.getApplicationContext()).stopNimbusEvent();
    }

    /**
     * 모바일에서 내의 위치로 파일을 카피한다.
     *
     * @param source
     *            소스파일 경로
     * @param target
     *            타겟파일의 경로
     */
    private void copyMobile2Mobile(String source, String target)
    {
        File sFile = new File(source);
        nowCopyName = sFile.getName();
        // Chosen once, before the source is checked. A folder that already exists at the target is
        // merged into, not renamed.
        File tFile = FileManager.getTargetFile(sFile.isDirectory(), target, nowCopyName, 1);

        // 만약 복사할 주체 파일(폴더 또는 파일)이 읽기 권한이없는 경우엔 복사 하지 않음.
        if (sFile.exists() && sFile.canRead())
        {
            // 복사할 파일이 폴더 단위인지 확인
            if (sFile.isDirectory()) // Source가 디렉토리인경우 디렉토리를 생성하고 파일을 복사함.
            {
                // Source 폴더명과 동일하게 목적지에 폴더 생성(이미 생성된 폴더인 경우 생성하지 않음)
                if (tFile.exists())
                {
                    // Each child is copied into tFile. Subfolders recurse with the same rules.
                    String[] sChildren = sFile.list(); // Source에 있는 파일 및 폴더 리스트 가져옴
                    for (int i = 0; i < sChildren.length; i++)
                    {
                        // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                        copyMobile2Mobile(sFile.getAbsolutePath() + File.separator + sChildren[i], tFile.getAbsolutePath());
                    }
                }
                else if (FileManager.createFolder(tFile)) // 생성된 폴더가 없는 경우 폴더 생성
                {
                    String[] sChildren = sFile.list(); // Source에 있는 파일 및 폴더 리스트 가져옴
                    for (int i = 0; i < sChildren.length; i++)
                    {
                        // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                        copyMobile2Mobile(sFile.getAbsolutePath() + File.separator + sChildren[i], tFile.getAbsolutePath());
                    }
                }
            }
            else if (sFile.isFile()) // 파일 복사
            {
                // 메뉴에서 다른 동작이 실행 되면 CANCEL 상태로 전환되므로 파일 복사하지 않음
                if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                    cancel();
                if (isCancelled())
                    return;
                // 파일 복사
                copyFiles(sFile, tFile);
            }
        }
    }

    private boolean copyFiles(File sFile, File tFile)
    {
        Log.i("copyMobile2Nimbus", "Source : " + sFile.getAbsolutePath() + "\nTarget : " + tFile.getAbsolutePath());

        // 현재 파일의 처리가 전부 끝나는 시점에서 delete가 호출 될 수 있으므로 기준을 잡아둠
        mTargetFile = tFile.getAbsolutePath();
        mTargetFileIsFolder = false;

        boolean successFlag = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            publishProgress(0);
            in = new FileInputStream(sFile); // 소스 파일에 대한 스트림 설정
            out = new FileOutputStream(tFile); // 목적지 파일에 대한 스트림 설정

            long totalSize = sFile.length(); // 총 파일 사이즈를 가져옴
            long copySize = 0; // 현재까지 카피된 데이터의 크기

            // Check path is Internal or External and get free space of the path
            long freeSpace = FileManager.getStorageFreeSpace(tFile.getPath());

            if (freeSpace >= totalSize) // Check
            {
                // To get total transfer size of files
                totalTransferSize += totalSize;

                int byteRead = 0;
                byte[] buf = new byte[1024];
                int z = 0;
                while ((byteRead = in.read(buf)) > 0) // 읽어들인 데이터가 0보다 큰 경우 동작 수행
                {
                    // 메뉴에서 상위 경로로 등의 다른 동작이 실행 되면 CANCEL 상태로 전환되므로 파일 복사하지 않음
                    if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                        cancel();
                    if (isCancelled())
                        break;

                    out.write(buf, 0, byteRead); // 실제 내부메모리에 데이터를 씀.
                    // Progress setting
                    copySize += byteRead; // 버퍼 사이즈 1024 byte 씩

                    // 일정 횟수 쓰기마다 진행률 갱신
                    if (z++ > 100)
                    {
                        Log.i("copyMobile2Mobile", "copySize : " + copySize + "\ntotalSize : " + totalSize + "\nProgress : " + (int)((copySize * 100) / totalSize));
                        // copySize * 100 is done in long, so files over about 21 MB do not
                        // overflow int. An empty file returns -1 on its first read and never
                        // enters the loop, so a totalSize of 0 is never divided by.
                        publishProgress((int)((copySize * 100) / totalSize));
                        z = 1;
                    }
                }
                // After a cancel the partial file is not media-scanned or counted. The cancel path
                // removes it.
                if (!isCancelled())
                {
                    // 복사가 완료되었으므로 미디어스캐너에 다시 검색하도록 요청
                    MediaScannerUtil.fileScan(mContext, tFile);
                    // 복사 된 파일의 개수 카운트
                    successFlag = true;
                    copyCount++;
                    mTargetFile = "";
                }
            }
            else
            {
                // Passed on to the screen in pasteComplete(). Only this file is skipped, and later
                // items still run.
                isFreeSpaceFull = true;
                out.close();
                tFile.delete();
            }

            in.close(); // 스트림을 닫음
            out.close(); // 스트림을 닫음

        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            FileManager.closeQuietly(in);
            FileManager.closeQuietly(out);
        }

        // This runs after every file, whether or not it succeeded. nowCopyIndex stops at total -
        // 1, so the "(nowCopyIndex + 1) of total" text never passes the total. With a total of 3
        // the index goes 0, 1, 2 and then stays at 2, which shows 3 of 3.
        publishProgress(99);
        if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
            nowCopyIndex++;

        return successFlag;
    }

    /**
     * 모바일의 파일을 Nimbus Server에 업로드한다.
     *
     * @param target
     *            target Nimbus 경로파일의 경로
     */
    private void copyMobile2Nimbus(CopyItem curCopyItem, String target)
    {
        // Nested folders are created on Nimbus under target/name, and their files upload into that
        // folder.
        File sFile = new File(curCopyItem.getFilePath());
        nowCopyName = sFile.getName();

        // 만약 업로드할 주체 파일(폴더 또는 파일)이 읽기 권한이없는 경우엔 업로드를 하지 않음.
        if (sFile.canRead())
        {
            // 업로드할 파일이 폴더 단위인지 확인
            if (sFile.isDirectory())
            {
                // Nimbus 경로에 폴더 생성
                // NimbusAPI.createFolder 결과와 관계없이 업로드를 진행함.
                if (NimbusAPI.createFolder(mContext, target + File.separator + sFile.getName()))
                {

                }
                String[] sChildren = sFile.list(); // Source에 있는 파일 및 폴더 리스트 가져옴
                for (int i = 0; i < sChildren.length; i++)
                {
                    nowCopyName = sChildren[i];
                    File subsFile = new File(sFile.getAbsolutePath() + File.separator + sChildren[i]);
                    // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 업로드될 때 까지)
                    if (subsFile.canRead())
                    {
                        if (subsFile.isDirectory())
                        {
                            CopyItem upLoadItem = new CopyItem(true, false, subsFile.getAbsolutePath());
                            copyMobile2Nimbus(upLoadItem, target + File.separator + sFile.getName());
                        }
                        else if (subsFile.isFile()) // 파일 업로드
                        {
                            // 메뉴에서 다른 동작이 실행 되면 CANCEL 상태로 전환되므로 파일 업로드하지 않음
                            if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                                cancel();
                            // break stops only the rest of this folder's children. The caller's
                            // checks stop the remaining levels.
                            if (isCancelled())
                                break;
                            Log.e("siva", "sFile = " + sFile.getAbsolutePath() + File.separator + sChildren[i]);
                            // 실제 Nimbus의 경로에 파일 업로드(파일의 크기가 10Mbyte 이상인 경우 멀티 파트로 보냄)
                            if (new File(sFile.getAbsolutePath() + File.separator + sChildren[i]).length() > 10000000)
                            {
                                if (uploadFiles(sFile.getAbsolutePath() + File.separator + sChildren[i], target + File.separator + sFile.getName()))
                                {

                                }
                            }
                            else
                            {
                                if (uploadFile(sFile.getAbsolutePath() + File.separator + sChildren[i], target + File.separator + sFile.getName()))
                                {

                                }
                            }
                        }
                    }
                }
            }
            else if (sFile.isFile()) // 파일 업로드
            {
                // 메뉴에서 다른 동작이 실행 되면 CANCEL 상태로 전환되므로 파일 업로드하지 않음
                if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                    cancel();
                if (isCancelled())
                    return;
                // 파일의 크기가 10Mbyte 이상인 경우 멀티 파트로 보냄
                if (sFile.length() > 10000000)
                {
                    if (uploadFiles(curCopyItem.getFilePath(), target))
                    {

                    }
                }
                else
                {
                    if (uploadFile(curCopyItem.getFilePath(), target))
                    {

                    }
                }
            }
        }
    }

    /**
     * 파일 업로드(하나의 파일 옵션)
     *
     * @param source
     *            업로드 파일 경로(기기)
     * @param target
     *            업로드 파일 경로(Nimbus)
     */
    private boolean uploadFiles(String source, String target)
    {
        Log.i("copyMobile2Nimbus", "Source : " + source + "\nTarget : " + target);
        Log.e("siva", "uploadFiles Source : " + source + "\nTarget : " + target);

        boolean successFlag = false;

        File sFile = new File(source);
        // The Nimbus path of the uploaded file. It is what gets deleted if the task is cancelled
        // during this upload.
        mTargetFile = target + File.separator + sFile.getName();
        mTargetFileIsFolder = false;

        // 업로드할 모바일 파일의 크기
        long sFileSize = sFile.length();

        // 업로드할 Nimbus 경로의 남아 있는 서버의 크기
        long freeSpace = NimbusAPI.getFreeSpace(mContext, mTargetFile.contains("/mnt/sdcard"));

        // 남아있는 용량이 보내는 파일의 크기보다 작은 경우 업로드 하지 않음
        if (freeSpace < sFileSize)
        {
            isFreeSpaceFull = true;
        }
        else
        {
            try {
                totalTransferSize += sFileSize;

                // 업로드를 하기 위한 데이터 값 설정
                HttpParams http_Params = new BasicHttpParams();
                http_Params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                // Both timeouts are 20,000 ms, that is 20 seconds for connecting and for each
                // socket read or write.
                HttpConnectionParams.setConnectionTimeout(http_Params, 20000); // Connection timeout
                HttpConnectionParams.setSoTimeout(http_Params, 20000); // Socket timeout(read/write)
                // HttpClient 정의
                http_Client = new DefaultHttpClient(http_Params);
                // Nimbus 업로드 경로를 설정함
                HttpPost http_Post = new HttpPost(NimbusAPI.getNimbusApiUrl() + "/upload?rn&dest=" + StringUtil.urlEncode(target));

                /**
                 * ProgressListener를 통해 업로드시 진행률 처리
                 */
                UploadMultiPartEntity entity = new UploadMultiPartEntity(new UploadMultiPartEntity.ProgressListener()
                {
                    @Override
                    public void getTransferred(long number)
                    {
                        // 업로드 진행시 CANCEL 상태로 전환되면 업로드 CANCEL(불필요한 네트워크 사용을 할 필요 없음)
                        if (isCancelled())
                            http_Client.getConnectionManager().shutdown(); // 업로드 CANCEL
                        // 실제 업로드 진행률 설정
                        publishProgress((int)((100 * number) / uploadTotalSize));
                    }
                });

                // 로컬 모바일 파일 설정
                entity.addPart("file", new FileBody(sFile, sFile.getName(), "application/octet-stream", "UTF-8"));
                // uploadTotalSize has to be set here, before execute() starts sending. The
                // progress listener divides by it, and its starting value of 0 would divide by
                // zero. It is the whole multipart body length, headers included, so it is a little
                // larger than the file itself.
                uploadTotalSize = entity.getContentLength();

                http_Post.setEntity(entity);
                http_Post.addHeader("Accept-Charset", "UTF-8");
                http_Post.addHeader("Nimbus-Api-Version", "1.0");
                http_Post.addHeader("Upload-Time", Dimension.getNowUploadTimeFormat());
                HttpResponse http_Response = http_Client.execute(http_Post); // 업로드 시작

                // 업로드 반환값에 따른 처리
                switch (http_Response.getStatusLine().getStatusCode())
                {
                    case 200:
                        // A response that arrives after a cancel is not counted. This keeps
                        // copyCount consistent with the partial target that gets deleted.
                        if (!isCancelled())
                        {
                            successFlag = true;
                            copyCount++;
                            mTargetFile = "";
                        }
                        break;
                    case 401:
                        Log.i(TAG, "return code : 401");
                        break;
                    default:
                        Log.i(TAG, "return code : " + http_Response.getStatusLine().getStatusCode());
                        break;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }

            if (http_Client != null)
            {
                http_Client.getConnectionManager().shutdown();
            }
        }

        publishProgress(99);
        if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
            nowCopyIndex++;
        return successFlag;
    }

    private boolean uploadFile(String source, String target)
    {
        Log.i("VCard Upload", "Source : " + source + "\nTarget : " + target);
        Log.e("siva", "uploadFile Source : " + source + "\nTarget : " + target);

        boolean successFlag = false;

        File sFile = new File(source);
        // Same target rule as uploadFiles: target folder plus the source file name.
        mTargetFile = target + File.separator + sFile.getName();
        mTargetFileIsFolder = false;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        URL url;

        String urlServer = NimbusAPI.getNimbusApiUrl() + "/upload?rn&dest=" + StringUtil.urlEncode(target);
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "Boundary+0xAbCdEfGbOuNdArY";
        int bytesRead = 0, bytesAvailable, bufferSize;
        int maxBufferSize = 1024, serverResponseCode;

        long lTotalSize = sFile.length();

        // 업로드할 Nimbus 경로의 남아 있는 서버의 크기
        long freeSpace = NimbusAPI.getFreeSpace(mContext, mTargetFile.contains("/mnt/sdcard"));

        // 남아있는 용량이 보내는 파일의 크기보다 작은 경우 업로드 하지 않음
        if (freeSpace < lTotalSize)
        {
            isFreeSpaceFull = true;
        }
        else
        {
            try
            {

                totalTransferSize += lTotalSize;

                fileInputStream = new FileInputStream(sFile);

                url = new URL(urlServer);
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Connection", "Keep-Alive");
                // The boundary must be the same string here and in the part separators below. The
                // body ends with "--" + boundary + "--".
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + sFile.getName() + "\"" + lineEnd).getBytes("UTF-8"));
                outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                outputStream.writeBytes(lineEnd);

                bytesAvailable = fileInputStream.available();
                // available() limits each chunk to at most 1024 bytes. For an empty file it gives
                // a buffer of 0, the first read returns 0, and the loop is skipped, so lTotalSize
                // 0 is never divided by.
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                long lNowSize = bytesRead;

                while (bytesRead > 0)
                {
                    try
                    {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        lNowSize += bufferSize;

                        int percent = (int)((100 * lNowSize) / lTotalSize);
                        publishProgress(percent);

                        Log.i(TAG, "Upload % : " + percent + "\nNowSize : " + lNowSize + "\nTotalSize : " + lTotalSize);
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        throw new IOException(e);
                    }
                }

                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // getResponseCode() completes the request and waits for the server's reply. Only
                // 200 counts the file as copied.
                serverResponseCode = connection.getResponseCode();

                switch (serverResponseCode)
                {
                    case 200:
                        successFlag = true;
                        copyCount++;
                        mTargetFile = "";
                        break;
                    case 401:
                        Log.i(TAG, "return code : 401");
                        break;
                    default:
                        Log.i(TAG, "return code : " + serverResponseCode);
                        break;
                }

                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                FileManager.closeQuietly(fileInputStream);
                FileManager.closeQuietly(outputStream);
                if (connection != null)
                    connection.disconnect();
            }
        }

        publishProgress(99);
        if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
            nowCopyIndex++;
        return successFlag;
    }

    /**
     * Nimbus서버에서 모바일로 파일을 다운로드 한다.
     *
     * @param curCopyItem
     *            소스파일 항목
     * @param target
     *            타겟파일의 경로
     */
    private void copyNimbus2Mobile(CopyItem curCopyItem, String target)
    {
        String filePath = curCopyItem.getFilePath();

        if (filePath.lastIndexOf("/") >= 0)
            nowCopyName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        // The local target is created next to the other copies. Folders are recreated and then
        // filled from Nimbus's folder listing.
        File tFile = FileManager.getTargetFile(curCopyItem.isDIR(), target, nowCopyName, 1);

        if (curCopyItem.isDIR())
        {
            if (tFile.exists())
            {
                // Source 폴더에 있는 하위 파일 및 폴더 카피
                ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, curCopyItem.getFilePath());// 하위 폴더및 파일 리스트 가져옴

                for (int i = 0; i < sChildren.size(); i++)
                {
                    // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 다운로드될떄 까지)
                    copyNimbus2Mobile(sChildren.get(i), tFile.getAbsolutePath());
                }
            }
            else if (FileManager.createFolder(tFile))
            {
                ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, curCopyItem.getFilePath());
                for (int i = 0; i < sChildren.size(); i++)
                {
                    // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                    copyNimbus2Mobile(sChildren.get(i), tFile.getAbsolutePath());
                }
            }
        }
        else
        {
            if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                cancel();
            if (isCancelled())
                return;
            // 파일 다운로드
            downloadFiles(curCopyItem.getFilePath(), tFile.getAbsolutePath());
        }
    }

    private boolean downloadFiles(String source, String target)
    {
        boolean successFlag = false;

        // The full local path is recorded before the download starts, so a cancel can delete the
        // partial file.
        mTargetFile = target;
        mTargetFileIsFolder = false;

        File tFile = new File(target);
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            URL url = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(source));

            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            in = urlConnection.getInputStream();

            out = new FileOutputStream(tFile); // 목적지 파일에 대한 스트림 설정

            // The size comes from the server's Content-Length header. It is used both for the
            // free-space check and for the progress percentage.
            String contentLength = urlConnection.getHeaderField("Content-Length");
            long totalSize = contentLength != null ? Long.parseLong(contentLength) : 0;
            long copySize = 0; // 현재까지 카피된 데이터의 크기

            // Check path is Internal or External and get free space of the path
            long freeSpace = FileManager.getStorageFreeSpace(tFile.getPath());

            // The output file has already been opened by this point. When space runs short, the
            // empty target file is removed and isFreeSpaceFull is reported instead.
            if (freeSpace >= totalSize) // Check
            {
                // To get total transfer size of files
                totalTransferSize += totalSize;

                int byteRead = 0;
                byte[] buf = new byte[1024];
                int z = 0;
                while ((byteRead = in.read(buf)) > 0) // 읽어들인 데이터가 0보다 큰 경우 동작 수행
                {
                    // 메뉴에서 상위 경로로 등의 다른 동작이 실행 되면 CANCEL 상태로 전환되므로 파일 복사하지 않음
                    if (DiscoveryUtil.isRunRefresh() && !isCancelled())
                        cancel();
                    if (isCancelled())
                        break;

                    out.write(buf, 0, byteRead); // 실제 내부메모리에 데이터를 씀.
                    // Progress setting
                    copySize += byteRead; // 버퍼 사이즈 1024 byte 씩
                    // 일정 횟수 쓰기마다 진행률 갱신
                    if (z++ > 100 && totalSize > 0)
                    {
                        publishProgress((int)((copySize * 100) / totalSize));
                        z = 1;
                    }
                }

                if (!isCancelled())
                {
                    MediaScannerUtil.fileScan(mContext, tFile);
                    successFlag = true;
                    // 복사 된 파일의 개수 카운트
                    copyCount++;
                    mTargetFile = "";
                }
            }
            else
            {
                isFreeSpaceFull = true;
                out.close();
                tFile.delete();
            }

            in.close(); // 스트림을 닫음
            out.close(); // 스트림을 닫음

        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        finally
        {
            FileManager.closeQuietly(in);
            FileManager.closeQuietly(out);
            if (urlConnection != null)
                urlConnection.disconnect();
            // In finally, so the progress and index move forward even when an IOException makes
            // the method return false.
            publishProgress(99);
            if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
                nowCopyIndex++;
        }

        return successFlag;
    }

    /**
     * Finds a free name on Nimbus by retrying with " (n)" added before the extension until
     * getFileInfo reports no file. For example, "a.jpg" becomes "a (2).jpg", then "a (3).jpg". A
     * name with no dot becomes "README (2)". ".nomedia" becomes " (2).nomedia". Folders always
     * keep the plain name.
     */
    private File getTargetFile(boolean isDir, String target, String targetName, int no)
    {
        File targetFile = null;
        if (no >= 2 && !isDir)
        {
            if (targetName.lastIndexOf(".") >= 0)
            {
                String name = targetName.substring(0, targetName.lastIndexOf("."));
                String extension = targetName.substring(targetName.lastIndexOf("."), targetName.length());
                targetFile = new File(target, name + " (" + no + ")" + extension);
            }
            else
            {
                targetFile = new File(target, targetName + " (" + no + ")");
            }
        }
        else
        {
            targetFile = new File(target, targetName);
        }

        // Every try costs one getFileInfo round trip. Each collision adds one level of recursion.
        if (NimbusAPI.getFileInfo(mContext, targetFile.getAbsolutePath()) && !isDir)
            targetFile = getTargetFile(isDir, target, targetName, no + 1);

        return targetFile;
    }

    /**
     * NimbusServer에서 NimbusServer로 파일을 복사한다.
     *
     * @param curCopyItem
     *            소스파일 항목
     * @param target
     *            타겟파일의 경로
     */
    private void copyNimbus2Nimbus(CopyItem curCopyItem, String target)
    {
        // Here totalCount is the number of selected items, not FileManager's total.
        // pasteComplete() reports this value.
        totalCount = getArraySize();

        String fileName = "";
        String sStr = "";
        String tStr = "";
        String sISDIR = "";

        // A folder is copied on the server with one copyFile request, with the target folder
        // itself as the destination. Only plain files are renamed when a file with the same name
        // already exists.
        if (curCopyItem.isDIR())
        {
            sISDIR = "true";
            sStr = curCopyItem.getFilePath();
            tStr = target;
        }
        else
        {
            String filePath = curCopyItem.getFilePath();
            if (filePath.lastIndexOf("/") >= 0)
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());

            sISDIR = "false";
            sStr = curCopyItem.getFilePath();
            tStr = target + File.separator + fileName;

            if (NimbusAPI.getFileInfo(mContext, tStr))
            {
                File tFile = getTargetFile(false, target, fileName, 1);
                tStr = tFile.getAbsolutePath();
            }
        }

        // The displayed name is taken from the final target. A renamed copy shows its " (n)" name.
        nowCopyName = tStr.substring(tStr.lastIndexOf("/") + 1, tStr.length());

        // 현재 파일의 처리가 전부 끝나는 시점에서 delete가 호출 될 수 있으므로 기준을 잡아둠
        mTargetFile = tStr;
        if (sISDIR.equals("true"))
        {
            mTargetFileIsFolder = true;
        }
        else
        {
            mTargetFileIsFolder = false;
        }

        // Nimbus 서버에 복사 요청
        if (!NimbusAPI.copyFile(mContext, sISDIR, sStr, tStr))
        {
            Log.i(TAG, "Copy Fail : " + "\n IsDir : " + sISDIR + "\n Source : " + sStr + "\n Target : " + tStr);
        }
        else
        {
            copyCount++;
        }
        publishProgress(99);
        if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
            nowCopyIndex++;
    }

    /**
     * 이동 및 복사가 끝난 경우의 이벤트 발생
     */
    private void pasteComplete()
    {
        // Elapsed time in whole seconds since createProgressLayout() set startTime.
        int totalLaunchTime = (int)((System.currentTimeMillis() - startTime) / 1000);

        // WakeLock 해제
        ((GlobalVariable)mContext.getApplicationContext()).releaseWakeLock(mContext);
        // 푸시가 종료된 경우 이벤트 재등록 처리
        ((GlobalVariable)mContext.getApplicationContext()).startNimbusEvent();

        mDialogProgress.dismiss();

        // Activity 별 작업 종료후 이벤트 처리
        String className = mContext.getClass().getName();
        // The name must match exactly. Files and SearchView are the only screens that receive the
        // totals and the free-space flag.
        if (className.equals("com.valtalix.scotti.files.Files"))
        {
            ((Files)mContext).pasteComplete(totalCount, copyCount, isFreeSpaceFull); // 복사,이동 완료 이벤트
        }
        else if (className.equals("com.valtalix.scotti.search.SearchView"))
        {
            ((SearchView)mContext).pasteComplete(totalCount, copyCount, isFreeSpaceFull); // 복사,이동 완료 이벤트
        }
    }

    /**
     * 갤러리에서 주어진 모바일 경로로 파일을 카피한다.
     *
     * @param source
     *            Source Path
     * @param target
     *            Target Path
     */
    private void copyGalleryMobile2Mobile(String source, String target)
    {
        File sFile = new File(source);
        nowCopyName = sFile.getName();
        File tFile = FileManager.getTargetFile(sFile.isDirectory(), target, nowCopyName, 1);

        // 만약 복사할 주체 파일(폴더 또는 파일)이 읽기 권한이없는 경우엔 복사 하지 않음.
        if (sFile.canRead())
        {
            // 복사할 파일이 폴더 단위인지 확인
            if (sFile.isDirectory()) // Source가 디렉토리인경우 디렉토리를 생성하고 파일을 복사함.
            {
                // Source 폴더명과 동일하게 목적지에 폴더 생성(이미 생성된 폴더인 경우 생성하지 않음)
                if (tFile.exists())
                {
                    String[] sChildren = sFile.list(); // Source에 있는 파일 및 폴더 리스트 가져옴

                    for (int i = 0; i < sChildren.length; i++)
                    {
                        if (FileManager.getFileType(sChildren[i], false).equals("1")) // 파일 타입 중 이미지 타입일때
                        {
                            // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                            copyGalleryMobile2Mobile(sFile.getAbsolutePath() + File.separator + sChildren[i], tFile.getAbsolutePath());
                        }
                    }
                }
                else if (FileManager.createFolder(tFile)) // 생성된 폴더가 없는 경우 폴더 생성
                {
                    String[] sChildren = sFile.list(); // Source에 있는 파일 및 폴더 리스트 가져옴
                    for (int i = 0; i < sChildren.length; i++)
                    {
                        if (FileManager.getFileType(sChildren[i], false).equals("1")) // 파일 타입 중 이미지 타입일때
                        {
                            // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                            copyGalleryMobile2Mobile(sFile.getAbsolutePath() + File.separator + sChildren[i], tFile.getAbsolutePath());
                        }
                    }
                }
            }
            else if (sFile.isFile()) // 파일 복사
            {
                // 파일 복사
                copyFiles(sFile, tFile);
            }
        }
    }

    /**
     * 갤러리 화면에서 모바일 폴더의 이미지 파일을 Nimbus로 업로드한다.
     */
    private void copyGalleryMobile2Nimbus(CopyItem curCopyItem, String target)
    {
        File sFile = new File(curCopyItem.getFilePath());
        nowCopyName = sFile.getName();

        // 만약 업로드할 주체 파일(폴더 또는 파일)이 읽기 권한이없는 경우엔 업로드를 하지 않음.
        if (sFile.canRead())
        {
            // NimbusAPI.createFolder 결과와 관계없이 업로드를 진행함.
            // 업로드할 파일이 폴더 단위인지 확인
            if (curCopyItem.isDIR())
            {
                // Nimbus 경로에 폴더 생성
                if (NimbusAPI.createFolder(mContext, target + File.separator + sFile.getName()))
                {

                }

                // Source에 있는 파일 및 폴더 리스트 가져옴
                String[] sChildren = sFile.list();

                for (int i = 0; i < sChildren.length; i++)
                {
                    Log.i("copyGalleryMobile2Nimbus", "Source : " + sFile.getAbsolutePath() + File.separator + sChildren[i] + "\nTarget : " + target + File.separator + sFile.getName());
                    nowCopyName = sChildren[i];
                    String fileType = FileManager.getFileType(sChildren[i], false);

                    if (fileType.equals("1"))
                    {
                        // 실제 Nimbus의 경로에 파일 업로드
                        if (uploadFile(sFile.getAbsolutePath() + File.separator + sChildren[i], target + File.separator + sFile.getName()))
                        {

                        }
                    }
                }
            }
        }
    }

    /**
     * 갤러리 화면에서 Nimbus의 이미지 파일을 모바일로 다운로드한다.
     */
    private void copyGalleryNimbus2Mobile(CopyItem curCopyItem, String target)
    {
        // Nimbus 서버의 파일 경로로 부터 파일 이름을 구함
        String filePath = curCopyItem.getFilePath();
        if (filePath.lastIndexOf("/") >= 0)
            nowCopyName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        File tFile = FileManager.getTargetFile(curCopyItem.isDIR(), target, nowCopyName, 1);
        if (curCopyItem.isDIR())
        {
            if (tFile.exists())
            {
                // Source 폴더에 있는 하위 파일 및 폴더 카피
                ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, curCopyItem.getFilePath());// 하위 폴더및 파일 리스트 가져옴
                for (int i = 0; i < sChildren.size(); i++)
                {
                    String subFilePath = sChildren.get(i).getFilePath();
                    String subFilName = subFilePath.substring(subFilePath.lastIndexOf("/") + 1, subFilePath.length());
                    if (FileManager.getFileType(subFilName, false).equals("1"))
                    {
                        // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 다운로드될떄 까지)
                        copyGalleryNimbus2Mobile(sChildren.get(i), tFile.getAbsolutePath());
                    }
                }
            }
            else
            {
                if (FileManager.createFolder(tFile))
                {
                    ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, curCopyItem.getFilePath());
                    for (int j = 0; j < sChildren.size(); j++)
                    {
                        String subFilePath = sChildren.get(j).getFilePath();
                        String subFilName = subFilePath.substring(subFilePath.lastIndexOf("/") + 1, subFilePath.length());
                        if (FileManager.getFileType(subFilName, false).equals("1"))
                        {
                            // 가져온 리스트(파일 및 폴더)의 개수 만큼 재귀적 동작(파일이 복사될떄 까지)
                            copyGalleryNimbus2Mobile(sChildren.get(j), tFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        else
        {
            // 파일 다운로드
            downloadFiles(curCopyItem.getFilePath(), tFile.getAbsolutePath());
        }

    }

    /**
     * 갤러리 화면에서 Nimbus의 이미지 파일을 다른 Nimbus 경로로 복사한다.
     */
    private void copyGalleryNimbus2Nimbus(CopyItem curCopyItem, String target)
    {
        String subFilePath = "", folderName = "";
        if (curCopyItem.isDIR())
        {
            subFilePath = curCopyItem.getFilePath();
            if (subFilePath.lastIndexOf("/") >= 0)
            {
                folderName = subFilePath.substring(subFilePath.lastIndexOf("/") + 1, subFilePath.length());
            }

            // Nimbus 경로에 폴더 생성
            if (NimbusAPI.createFolder(mContext, target + File.separator + folderName))
            {
            }
            ArrayList<CopyItem> sChildren = NimbusAPI.getFolderList(mContext, curCopyItem.getFilePath());

            for (int i = 0; i < sChildren.size(); i++)
            {
                Log.i("copyGalleryNimbus2Nimbus", "Source : " + sChildren.get(i).getFilePath() + "\nTarget : " + target + File.separator + folderName);
                subFilePath = sChildren.get(i).getFilePath();
                nowCopyName = subFilePath.substring(subFilePath.lastIndexOf("/") + 1, subFilePath.length());
                String type = FileManager.getFileType(nowCopyName, false);
                String tStr = target + File.separator + folderName + File.separator + nowCopyName;
                if (type.equals("1"))
                {
                    if (NimbusAPI.getFileInfo(mContext, tStr))
                    {
                        File tFile = getTargetFile(false, target + File.separator + folderName, nowCopyName, 1);
                        tStr = tFile.getAbsolutePath();
                    }

                    if (!NimbusAPI.copyFile(mContext, "false", sChildren.get(i).getFilePath(), tStr))
                    {
                        Log.i(TAG, "Copy Fail : " + "\n IsDir : false" + "\n Source : " + sChildren.get(i).getFilePath() + "\n Target : " + target + File.separator + folderName + File.separator + nowCopyName);
                    }
                    else
                    {
                        copyCount++;
                    }
                    publishProgress(99);
                    if (nowCopyIndex < (FileManager.getTotalCopyCount() - 1))
                        nowCopyIndex++;
                }
            }
        }
    }
}
